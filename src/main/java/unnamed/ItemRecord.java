/*
 * Mutable holder pairing a code and label, with level starting at zero.
 */
package unnamed;

public final class ItemRecord {
	public int code;
	public int level;
	public String label;

	public ItemRecord(int code, String label) {
		this.code = code;
		this.level = 0;
		this.label = label;
	}
}
