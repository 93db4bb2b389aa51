/*
 * Keeps 128 records of five shorts each in one flat array. Field zero selects an image, loaded or
 * evicted through ImageCache with id baseId plus that value. load treats zero as no image, and
 * unload acts only on positive values. save and restore write and read the table in the same
 * layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SlotTable {
	private static int baseId = 7000;
	private static short slotCount = 128;
	private static byte stride = 5;
	/**
	 * Record r occupies entries r*5 to r*5+4; for example, slot 3 spans 15 to 19.
	 */
	private static short[] slots = new short[slotCount * stride];
	private static byte fieldZero = 0;
	private static byte fieldA = 1;
	private static byte fieldB = 2;
	private static byte fieldC = 3;
	private static byte fieldD = 4;

	/**
	 * Each value is cast to short, so anything outside -32768 to 32767 wraps. A slot of 128 or
	 * more throws an index exception.
	 */
	public static void set(int slot, int fieldZeroValue, int fieldAValue, int fieldBValue, int fieldCValue, int fieldDValue) {
		slots[slot * stride] = (short) fieldZeroValue;
		slots[slot * stride + fieldA] = (short) fieldAValue;
		slots[slot * stride + fieldB] = (short) fieldBValue;
		slots[slot * stride + fieldC] = (short) fieldCValue;
		slots[slot * stride + fieldD] = (short) fieldDValue;
	}

	public static void unload(int slot) {
		short value;
		if ((value = slots[slot * stride]) > 0) {
			ImageCache.evictImage(baseId + value);
		}
	}

	public static FrameSheet load(int slot) {
		short value;
		if ((value = slots[slot * stride]) == 0) {
			return null;
		}
		FrameSheet image;
		return image = ImageCache.getImage(baseId + value);
	}

	public static int getFieldC(int slot) {
		return slots[slot * stride + fieldC];
	}

	public static int getFieldD(int slot) {
		return slots[slot * stride + fieldD];
	}

	public static int getFieldA(int slot) {
		return slots[slot * stride + fieldA];
	}

	public static int getFieldB(int slot) {
		return slots[slot * stride + fieldB];
	}

	/**
	 * Writes the slot count, then for each slot its index and field zero, plus the other four
	 * fields only when field zero is positive. An empty slot therefore takes 4 bytes and a used
	 * slot takes 12.
	 */
	public static void save(DataOutputStream stream) throws IOException {
		stream.writeShort(slotCount);
		for (int i = 0; i < slotCount; i++) {
			short value = slots[i * stride];
			stream.writeShort(i);
			stream.writeShort(value);
			if (value > 0) {
				stream.writeShort(slots[i * stride + fieldA]);
				stream.writeShort(slots[i * stride + fieldB]);
				stream.writeShort(slots[i * stride + fieldC]);
				stream.writeShort(slots[i * stride + fieldD]);
			}
		}
	}

	/**
	 * A count other than 128 throws before any slot changes. Slot indices come from the stream,
	 * and a slot whose field zero is not positive keeps its old four fields because none are read
	 * for it.
	 */
	public static void restore(DataInputStream stream) throws IOException {
		short count;
		if ((count = stream.readShort()) != slotCount) {
			throw new RuntimeException();
		}
		for (int i = 0; i < count; i++) {
			short slotIndex = stream.readShort();
			short value = stream.readShort();
			slots[slotIndex * stride] = value;
			if (value > 0) {
				slots[slotIndex * stride + fieldA] = stream.readShort();
				slots[slotIndex * stride + fieldB] = stream.readShort();
				slots[slotIndex * stride + fieldC] = stream.readShort();
				slots[slotIndex * stride + fieldD] = stream.readShort();
			}
		}
	}
}
