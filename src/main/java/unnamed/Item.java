package unnamed;

/**
 * Item — one record of item.bin: a usable item (type 0-5), equipment
 * (10-14, slot = type-10), a skill (20-25) or a key item (30).
 * data[0] is the icon frame, data[1] the class tag (equipment) or the
 * effect.bin animation (skills and items), data[2] the MP cost of a
 * skill, data[3..] the effect values. skillMods holds timed stat
 * modifiers in groups of four. count is the number owned, level the
 * number of them equipped.
 */
public final class Item {
	public short id;
	public byte type;
	public String name;
	public String description;
	public short price;
	public short[] data;
	public short[] skillMods;
	public byte count;
	public byte level;

	public Item(short id, byte type, String name, String description, short price, short[] data, short[] skillMods) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.description = description;
		this.price = price;
		this.data = data;
		this.skillMods = skillMods;
	}
}
