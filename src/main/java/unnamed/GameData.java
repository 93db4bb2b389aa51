/*
 * Loads two XOR-scrambled binary resources into public static fields that the rest of the program
 * reads. loadConfig reads a length-prefixed blob, unscrambles it in place with xorCrypt, and
 * parses values in one fixed order. When that parse finishes it calls loadExtra, which does the
 * same for a second resource. Any failure, checked or not, passes through rethrow to the caller
 * unchanged, and fields assigned before the failure keep their new values.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class GameData {
	public static String[] tableNames;
	public static int[] tableFirst;
	public static int[] tableSecond;
	public static String mainName;
	public static String subName;
	public static byte groupCount;
	public static String[] groupLabels;
	public static String[] groupKeys;
	public static int[] groupIds;
	public static boolean[] groupFlags;
	public static boolean soundOn;
	public static boolean vibrateOn;
	public static boolean fullscreen;
	public static boolean keyRepeat;
	public static String bannerText;
	public static boolean showHints;
	public static int offsetX;
	public static int offsetY;
	public static int scale;
	public static String appTitle;
	public static String vendor;
	public static String version;
	public static short[][] shortLists;
	private static String[] extraNames;
	public static int[][] intLists;
	public static int[] intValues;
	public static String[] stringValues;
	public static String[] labels;
	public static boolean debugEnabled;
	public static int timeout;
	public static String exText;
	public static int[] exValues;
	public static int exExtra;

	/**
	 * Must run before anything reads these fields. The order of the reads below is the file
	 * format, so inserting or reordering one read shifts every value after it.
	 */
	public static void loadConfig() {
		try {
			byte[] key = "MyAngel".getBytes();
			StoreUtil.openResource("/", "cfg.bin");
			int size;
			// The first int of the resource gives the payload length in bytes, and one read call
			// fills the whole buffer.
			byte[] data = new byte[size = StoreUtil.input.readInt()];
			StoreUtil.input.read(data);
			StoreUtil.closeInput();
			xorCrypt(data, key);
			DataInputStream stream;
			// A group count of zero or less skips allocation, so the four group arrays keep their
			// previous contents, which are null on a first load.
			if ((groupCount = (stream = new DataInputStream(new ByteArrayInputStream(data))).readByte()) > 0) {
				groupLabels = new String[groupCount];
				groupKeys = new String[groupCount];
				groupIds = new int[groupCount];
				groupFlags = new boolean[groupCount];
				for (int i = 0; i < groupCount; i++) {
					groupLabels[i] = stream.readUTF();
					groupKeys[i] = stream.readUTF();
					groupIds[i] = stream.readInt();
					groupFlags[i] = stream.readBoolean();
				}
			}
			debugEnabled = stream.readBoolean();
			timeout = stream.readInt();
			appTitle = stream.readUTF();
			vendor = stream.readUTF();
			version = stream.readUTF();
			soundOn = stream.readBoolean();
			vibrateOn = stream.readBoolean();
			fullscreen = stream.readBoolean();
			keyRepeat = stream.readBoolean();
			bannerText = stream.readUTF();
			showHints = stream.readBoolean();
			offsetX = stream.readInt();
			offsetY = stream.readInt();
			scale = stream.readInt();
			int labelCount;
			labels = new String[labelCount = stream.readInt()];
			for (int i = 0; i < labelCount; i++) {
				labels[i] = stream.readUTF();
			}
			int tableCount;
			tableNames = new String[tableCount = stream.readInt()];
			tableFirst = new int[tableCount];
			tableSecond = new int[tableCount];
			for (int i = 0; i < tableCount; i++) {
				tableNames[i] = stream.readUTF();
				tableFirst[i] = stream.readInt();
				tableSecond[i] = stream.readInt();
			}
			mainName = stream.readUTF();
			subName = stream.readUTF();
			int stringCount;
			stringValues = new String[stringCount = stream.readInt()];
			for (int i = 0; i < stringCount; i++) {
				stringValues[i] = stream.readUTF();
			}
			int shortListCount;
			// The stored count is incremented and the loop starts at 1, so index 0 is never filled
			// and stays null. For example, a stored 3 gives an array of length 4 with entries 1 to
			// 3 read.
			shortLists = new short[shortListCount = stream.readInt() + 1][];
			for (int i = 1; i < shortListCount; i++) {
				short[] shortList = new short[stream.readInt()];
				for (int j = 0; j < shortList.length; j++) {
					shortList[j] = stream.readShort();
				}
				shortLists[i] = shortList;
			}
			int extraCount;
			// Uses the same one-based layout as shortLists, so extraNames[0] stays null.
			extraNames = new String[extraCount = stream.readInt() + 1];
			for (int i = 1; i < extraCount; i++) {
				extraNames[i] = stream.readUTF();
			}
			int intListCount;
			intLists = new int[intListCount = stream.readInt()][];
			for (int i = 0; i < intListCount; i++) {
				int[] intList = new int[stream.readInt()];
				for (int j = 0; j < intList.length; j++) {
					intList[j] = stream.readInt();
				}
				intLists[i] = intList;
			}
			int intValueCount;
			intValues = new int[intValueCount = stream.readInt()];
			for (int i = 0; i < intValueCount; i++) {
				intValues[i] = stream.readInt();
			}
			stream.close();
			// The second resource is read only after the first has parsed without error.
			loadExtra();
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	/**
	 * The layout is a UTF string, a signed byte count, that many unsigned bytes widened to 0–255,
	 * and then one more unsigned byte. A count byte above 127 reads as negative, and allocating
	 * the array then throws.
	 */
	private static void loadExtra() throws IOException {
		byte[] key = "MyAngel".getBytes();
		StoreUtil.openResource("/", "exdata.bin");
		int size;
		byte[] data = new byte[size = StoreUtil.input.readInt()];
		StoreUtil.input.read(data);
		StoreUtil.input.close();
		xorCrypt(data, key);
		DataInputStream stream;
		exText = (stream = new DataInputStream(new ByteArrayInputStream(data))).readUTF();
		byte count;
		exValues = new int[count = stream.readByte()];
		for (int i = 0; i < count; i++) {
			exValues[i] = stream.readUnsignedByte();
		}
		exExtra = stream.readUnsignedByte();
	}

	/**
	 * XOR with the key repeated cyclically is its own inverse, so the same call both scrambles and
	 * unscrambles. With a 7-byte key, data byte 7 is XORed with key[0] again. An empty key throws
	 * on the first byte.
	 */
	private static void xorCrypt(byte[] data, byte[] key) {
		int dataLength = data.length;
		int keyLength = key.length;
		int keyIndex = 0;
		for (int i = 0; i < dataLength; i++) {
			data[i] ^= key[keyIndex];
			if (++keyIndex == keyLength) {
				keyIndex = 0;
			}
		}
	}

	// Throws any throwable unchecked, without wrapping it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The generic cast is erased, so the original object is thrown unwrapped. The
		// RuntimeException return type is never produced, but it lets callers write "throw
		// rethrow(e)" so the compiler sees the path end.
		throw (T) thrown;
	}
}
