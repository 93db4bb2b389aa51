/*
 * Static helpers for a MIDP program that read bundled resources, parse their text and persist
 * small values in RecordStore. openResource puts a resource stream in the shared field input, the
 * readers decode length-prefixed UTF-8 strings from such a stream, and closeInput releases it, so
 * calls go open, read, close. Text is split by parseRows into rows and space-separated fields,
 * which other helpers turn into numeric arrays or Record lists. The helpers share the static
 * scratch buffer, path buffer and two position stacks, so one parse or read must finish before the
 * next starts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class StoreUtil {
    /**
     * Reused for every resource path so no new buffer is built per call.
     */
    private static StringBuffer pathBuffer = new StringBuffer();
    private static Random random = new Random(System.currentTimeMillis());
	/**
	 * Scratch space for readString: a string longer than 51200 bytes makes readFully throw, and
	 * readString then returns null.
	 */
	public static byte[] buffer = new byte[50 * 1024];
    /**
     * Set by openResource (null when the resource is missing) and cleared by closeInput.
     */
    public static DataInputStream input;
    
    /**
     * Trims the image cache first, and pauses three seconds when free memory is below
     * isLowMemory's threshold. The path is directory and fileName joined with no separator, so
     * "/data/" plus "map.bin" gives "/data/map.bin"; the directory must carry its own trailing
     * slash.
     */
    public static boolean openResource(String directory, String fileName) {
        ImageCache.trimCache(true);
        if (isLowMemory()) {
            try {
                Thread.sleep(3000L);
            }
            catch (Exception ex) {}
        }
        if (StoreUtil.pathBuffer.length() > 0) {
        	StoreUtil.pathBuffer.delete(0, StoreUtil.pathBuffer.length());
        }
        if (directory != null) {
            StoreUtil.pathBuffer.append(directory);
        }
        StoreUtil.pathBuffer.append(fileName);
        final InputStream resourceAsStream;
        // The lookup goes through StringBuffer's Class, so a path without a leading slash would
        // resolve relative to that class's package.
        if ((resourceAsStream = StoreUtil.pathBuffer.getClass().getResourceAsStream(StoreUtil.pathBuffer.toString())) != null) {
        	StoreUtil.input = new DataInputStream(resourceAsStream);
            return true;
        }
        StoreUtil.input = null;
        return false;
    }
    
    /**
     * input is cleared only when close succeeds; after an IOException it keeps its old stream.
     */
    public static void closeInput() {
        if (StoreUtil.input != null) {
            try {
            	StoreUtil.input.close();
            	StoreUtil.input = null;
            }
            catch (IOException ex) {}
        }
    }
    
    /**
     * The remainder lies in -(n-1)..n-1 and abs folds it into 0..n-1; with nextInt -7 and n 5, -7
     * % 5 is -2, giving 2. An n of zero throws ArithmeticException.
     */
    public static int nextRandom(final int n) {
        return Math.abs(StoreUtil.random.nextInt() % n);
    }
    
    /**
     * The row count is the number of pieces minus one, so text must end with rowSeparator or its
     * last piece is dropped. For "1 2;3 4;" the separators sit at 3 and 7, giving three pieces and
     * two rows. Row 0 spans 0..3 and splits into "1" and "2".
     */
    public static Object[] parseRows(final String text, final char rowSeparator, final char fieldSeparator) {
        final Object[] rows = new Object[indexSeparators(text, rowSeparator, 0, text.length(), StoreUtil.positions) - 1];
        for (int i = 0; i < rows.length; ++i) {
            // Row i lies between boundaries i and i+1 of positions. positions2 is refilled for
            // each row, and the fields are read from it before the next row overwrites it.
            final String[] fields = new String[indexSeparators(text, fieldSeparator, StoreUtil.positions.at(i) + 1, StoreUtil.positions.at(i + 1), StoreUtil.positions2)];
            for (int j = 0; j < fields.length; ++j) {
                int start = StoreUtil.positions2.at(j) + 1;
                // One double quote is stripped at each end of a field, so a field written as "a b"
                // in quotes yields a b.
                if (text.charAt(start) == '\"') {
                    ++start;
                }
                int end = StoreUtil.positions2.at(j + 1);
                if (text.charAt(end - 1) == '\"') {
                    --end;
                }
                fields[j] = text.substring(start, end);
            }
            rows[i] = fields;
        }
        return rows;
    }
    
    /**
     * Fills the stack with start-1, then each unquoted separator index, then end, and returns the
     * piece count. Piece k therefore spans at(k)+1 to at(k+1). Quoting is honored only for spaces,
     * so a ';' inside quotes still ends a row.
     */
    private static int indexSeparators(final String text, final char separator, final int start, final int end, final IntStack stack) {
        boolean outsideQuotes = true;
        final IntStack sameStack = stack;
        // Resets the shared stack instead of allocating a new one.
        stack.size = 0;
        sameStack.push(start - 1);
        for (int i = start; i < end; ++i) {
            final char ch = text.charAt(i);
            // Quotes only group text when splitting on spaces
            if (separator == ' ' && ch == '\"') {
                outsideQuotes = !outsideQuotes;
            }
            if (outsideQuotes && ch == separator) {
                stack.push(i);
            }
        }
        stack.push(end);
        return stack.size - 1;
    }
    
    /**
     * A length byte of 0 means no string and returns null. Any exception, such as end of stream or
     * a length beyond the buffer, also yields null.
     */
    public static String readString(final DataInputStream dataInputStream) {
        try {
            int length;
            if ((length = dataInputStream.readUnsignedByte()) <= 0) {
                return null;
            }
            // A length byte of 255 is followed by the real length as a little-endian short
            if (length == 255) {
                final int unsignedShort = dataInputStream.readUnsignedShort();
                // Swaps the two bytes: 0x2C then 0x01 read as 0x2C01 and become 0x012C, which is
                // 300.
                length = ((unsignedShort & 0xFF) << 8 | unsignedShort >> 8);
            }
            dataInputStream.readFully(StoreUtil.buffer, 0, length);
            if (length < StoreUtil.buffer.length) {
                // The terminating zero lands in the scratch buffer only; the String is built from
                // exactly length bytes.
                StoreUtil.buffer[length] = 0;
            }
            return new String(StoreUtil.buffer, 0, length, "UTF-8");
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Splits the string into ';' rows of space-separated fields and returns null when the string
     * is absent or empty.
     */
    public static Object[] readFields(final DataInputStream dataInputStream) {
        final String text;
        if ((text = readString(dataInputStream)) != null && text.length() > 0) {
            return parseRows(text, ';', ' ');
        }
        return null;
    }
    
    public static ObjectList readSettings(final DataInputStream dataInputStream) {
        final String text;
        if ((text = readString(dataInputStream)) != null && text.length() > 0) {
            return new ObjectList(parseRows(text, ';', ' '));
        }
        return null;
    }
    
    /**
     * Only the first row is used. A non-numeric token throws NumberFormatException uncaught, and
     * the cast keeps the low 16 bits, so 70000 becomes 4464.
     */
    public static short[] readShortArrayText(final DataInputStream dataInputStream) {
        final Object[] fields;
        if ((fields = readFields(dataInputStream)) != null) {
            final String[] tokens = (String[])fields[0];
            final short[] values = new short[tokens.length];
            for (int i = 0; i < tokens.length; ++i) {
                values[i] = (short)Integer.parseInt(tokens[i]);
            }
            return values;
        }
        return null;
    }
    
    /**
     * Like readShortArrayText but keeps full int values.
     */
    public static int[] readIntArrayText(final DataInputStream dataInputStream) {
        final Object[] fields;
        if ((fields = readFields(dataInputStream)) != null) {
            final String[] tokens = (String[])fields[0];
            final int[] values = new int[tokens.length];
            for (int i = 0; i < tokens.length; ++i) {
                values[i] = Integer.parseInt(tokens[i]);
            }
            return values;
        }
        return null;
    }
    
    /**
     * Digits are read from the end with a growing power of ten, and each character is taken as its
     * code minus '0' with no check. For "x-42y" with start 1 and end 4 the sign is taken, then 2*1
     * + 4*10 gives -42.
     */
    public static int parseIntRange(final String text, int start, int end) {
        int sign = 1;
        if (text.charAt(start) == '-') {
            sign = -1;
            ++start;
        }
        int result = 0;
        int multiplier = 1;
        while (end-- > start) {
            result += (text.charAt(end) - 48) * multiplier;
            multiplier *= 10;
        }
        return result * sign;
    }
    
    /**
     * Clears the vector first. values, when present, must be at least as long as labels; missing
     * values become -1.
     */
    public static void fillMenuItems(final Vector vector, final String[] labels, final String[] extraLabels, final int[] values) {
        vector.removeAllElements();
        for (int i = 0; i < labels.length; ++i) {
            vector.addElement(new Record(labels[i], "", (values == null) ? -1 : values[i]));
        }
    }
    
    /**
     * Keeps items whose count is positive and differs from level and whose type matches any
     * typeIds entry. Each item is added at most once because of the break, and the record keeps
     * data[0], the count minus level and its index in items.
     */
    public static void buildSelectedItems(final short[] typeIds, final Vector items, final Vector result, final int mode) {
        result.removeAllElements();
        for (int i = 0; i < items.size(); ++i) {
            final Item item;
            if ((item = (Item)items.elementAt(i)) != null && item.count > 0 && item.count != item.level) {
                for (int j = 0; j < typeIds.length; ++j) {
                    if (item.type == typeIds[j]) {
                        final Record record;
                        (record = new Record(item.name, item.description, mode)).values[0] = 6046;
                        record.values[1] = item.data[0];
                        record.values[2] = item.count - item.level;
                        record.index = i;
                        result.addElement(record);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Results follow the order of codes, not items. Codes of zero or below are skipped, each code
     * takes the first item with that id, and a repeated code adds a repeated record.
     */
    public static void buildItemsById(final short[] codes, final Vector items, final Vector result, final int mode) {
        result.removeAllElements();
        for (int i = 0; i < codes.length; ++i) {
            final short code;
            if ((code = codes[i]) > 0) {
                for (int j = 0; j < items.size(); ++j) {
                    final Item item;
                    if ((item = (Item)items.elementAt(j)).id == code) {
                        final Record record = new Record(item.name, item.description, mode);
                        record.values[0] = 6046;
                        record.values[1] = item.data[0];
                        record.values[2] = item.data[2];
                        record.index = j;
                        result.addElement(record);
                        break;
                    }
                }
            }
        }
    }
    
    public static int signum(final int n) {
        if (n > 0) {
            return 1;
        }
        if (n < 0) {
            return -1;
        }
        return 0;
    }
    
    /**
     * Bounds the value to 0..max, testing the lower bound first.
     */
    public static int clamp(final int value, final int max) {
        if (value < 0) {
            return 0;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
    
    /**
     * Writes an int length, or -1 for null, then each element, so null and an empty array stay
     * distinct when read back by readShortArrayBinary.
     */
    public static void writeShortArray(final DataOutputStream dataOutputStream, final short[] values) throws IOException {
        if (values == null) {
            dataOutputStream.writeInt(-1);
            return;
        }
        dataOutputStream.writeInt(values.length);
        for (int i = 0; i < values.length; ++i) {
            dataOutputStream.writeShort(values[i]);
        }
    }
    
    /**
     * A negative length returns null, matching the -1 written for a null array.
     */
    public static short[] readShortArrayBinary(final DataInputStream dataInputStream) throws IOException {
        final int length;
        if ((length = dataInputStream.readInt()) < 0) {
            return null;
        }
        final short[] values = new short[length];
        for (int i = 0; i < values.length; ++i) {
            values[i] = dataInputStream.readShort();
        }
        return values;
    }
    
    /**
     * Same layout as writeShortArray with 4-byte elements, read back by readIntArrayBinary.
     */
    public static void writeIntArray(final DataOutputStream dataOutputStream, final int[] values) throws IOException {
        if (values == null) {
            dataOutputStream.writeInt(-1);
            return;
        }
        dataOutputStream.writeInt(values.length);
        for (int i = 0; i < values.length; ++i) {
            dataOutputStream.writeInt(values[i]);
        }
    }
    
    public static int[] readIntArrayBinary(final DataInputStream dataInputStream) throws IOException {
        final int length;
        if ((length = dataInputStream.readInt()) < 0) {
            return null;
        }
        final int[] values = new int[length];
        for (int i = 0; i < values.length; ++i) {
            values[i] = dataInputStream.readInt();
        }
        return values;
    }
    
    /**
     * Tiles are row-major, so with mapWidth 10 the point (3, 2) is index 23. A cell is free only
     * inside the map and when its tile code is below 7.
     */
    public static boolean isFree(final Actor actor, final int x, final int y) {
        if (x >= 0 && x <= actor.mapWidth - 1 && y >= 0 && y <= actor.mapHeight - 1) {
            final int index = y * actor.mapWidth + x;
            return (index >= 0 && index < actor.tiles.length) && actor.tiles[index] < 7;
        }
        return false;
    }
    
    /**
     * Threshold of 20480 bytes, used by openResource to decide whether to pause.
     */
    public static boolean isLowMemory() {
        return Runtime.getRuntime().freeMemory() < 20480L;
    }
    
    /**
     * The comparisons are strict, so points on the rectangle's edges count as outside.
     */
    public static boolean isInsideRect(final int x, final int y, final int left, final int top, final int right, final int bottom) {
        return x > left && x < right && y > top && y < bottom;
    }
    
    /**
     * Decodes record 1 with readUTF; any failure, including a missing store, gives null.
     */
    public static String readUtfRecord(final String s) {
        try {
            final byte[] record = readRecord(s);
            final ByteArrayInputStream inputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            final DataInputStream dataInputStream2 = dataInputStream;
            return dataInputStream2.readUTF();
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * 9999 marks a missing or unreadable value, so a stored 9999 cannot be told apart from one.
     */
    public static int readIntRecord(final String s) {
        try {
            final byte[] record;
            if ((record = readRecord(s)) == null) {
                return 9999;
            }
            final ByteArrayInputStream inputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            final DataInputStream dataInputStream2 = dataInputStream;
            return dataInputStream2.readInt();
        }
        catch (Exception ex) {
            return 9999;
        }
    }
    
    /**
     * Opens without creating the store and returns record 1 only, or null on any failure.
     */
    public static byte[] readRecord(final String recordStoreName) {
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(recordStoreName, false);
            final RecordStore recordStore = openRecordStore;
            final byte[] bRecord = recordStore.getRecord(1);
            openRecordStore.closeRecordStore();
            return bRecord;
        }
        catch (Exception ex) {
            try { openRecordStore.closeRecordStore(); } catch (Exception e) {}
            return null;
        }
    }
    
    /**
     * With deleteFirst the old store is removed. An empty store gets the data through addRecord,
     * otherwise record 1 is overwritten, keeping one record per store.
     */
    public static boolean saveRecord(final byte[] data, final String storeName, final boolean deleteFirst) {
        if (deleteFirst) {
            final String name = storeName;
            try { RecordStore.deleteRecordStore(name); } catch (Exception ex) {}
        }
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            try { store.closeRecordStore(); } catch (Exception e) {}
            return false;
        }
    }
    
    /**
     * Stores the value as four big-endian bytes, which readIntRecord reads back.
     */
    public static boolean saveIntRecord(final int value, final String storeName, final boolean deleteFirst) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(64);
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(value);
        }
        catch (Exception ex) {}
        final byte[] byteArray;
        return saveRecord(byteArray = byteArrayOutputStream.toByteArray(), storeName, true);
    }
    
    /**
     * positions holds the row boundaries and positions2 the field boundaries of the current row.
     * They are two separate stacks so the row boundaries survive while each row is split.
     */
    private static IntStack positions = new IntStack(300);
    private static IntStack positions2 = new IntStack(300);
}
