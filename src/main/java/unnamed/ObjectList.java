package unnamed;

/**
 * ObjectList — a first-in first-out list of objects (script commands,
 * battle units). A list built from an array also serves as a serial
 * script: ScriptRunner walks it with a cyclic cursor that does not
 * remove anything.
 */
public final class ObjectList {
	public Object[] entries;
	public int start;
	public int end;
	public int position;
	public int size;

	public ObjectList(int capacity) {
		entries = new Object[capacity < 1 ? 1 : capacity];
	}

	public ObjectList(Object[] rows) {
		entries = rows;
		end = rows.length;
		size = rows.length;
	}

	public final void add(Object value) {
		if (size == entries.length) {
			Object[] grown = new Object[entries.length * 2];
			for (int i = 0; i < size; i++) {
				grown[i] = entries[(start + i) % entries.length];
			}
			entries = grown;
			start = 0;
		}
		entries[(start + size) % entries.length] = value;
		size++;
		end = start + size;
	}

	public final Object removeFirst() {
		if (size == 0) throw new RuntimeException();
		Object value = entries[start];
		entries[start] = null;
		start = (start + 1) % entries.length;
		size--;
		end = start + size;
		return value;
	}

	public final Object get(int index) {
		if (index < 0 || index >= size) throw new RuntimeException();
		return entries[(start + index) % entries.length];
	}

	public final void clear() {
		for (int i = 0; i < entries.length; i++) {
			entries[i] = null;
		}
		start = 0;
		end = 0;
		size = 0;
	}
}
