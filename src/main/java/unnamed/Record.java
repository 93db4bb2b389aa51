package unnamed;

/**
 * Record — an entry with a name, a label, a level, an index
 * (starting at -1) and four values (initialised to 9999).
 */
public final class Record {

	public String name;

	public String label;

	public int level;

	public int[] values = new int[4];

	/** Starts at -1. */
	public int index;

	public Record(String name, String label, int level) {
		this.name = name;
		this.label = label;
		this.level = level;
		// A fresh record has index -1 and all four values at 9999.
		this.index = -1;

		reset();
	}

	private void reset() {
		for (int i = 0; i < this.values.length; i++) {
			this.values[i] = 9999; // hex 0x270f
		}
	}
}
