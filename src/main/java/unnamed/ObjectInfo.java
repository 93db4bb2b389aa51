package unnamed;

/**
 * ObjectInfo — one record of property.bin: a fighter's name, its values
 * ([0] fighter image, [1] class tag, [2..] base stats), its skills and
 * its drops (item id, percent pairs).
 */
public final class ObjectInfo {
	public String name;
	public int[] values;
	public short[] skills;
	public short[] drops;

	public ObjectInfo(String name, int[] values, short[] skills, short[] drops, short[] unused) {
		this.name = name;
		this.values = values;
		this.skills = skills;
		this.drops = drops;
	}
}
