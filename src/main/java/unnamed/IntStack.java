/*
 * Fixed-capacity int stack that throws a plain RuntimeException on a bad capacity, overflow,
 * underflow or out-of-range index instead of growing or returning a sentinel.
 */
package unnamed;

public final class IntStack {
	private int[] items;
	public int size;

	public IntStack(int capacity) {
		if (capacity < 1) throw new RuntimeException();
		items = new int[capacity];
	}

	public final void push(int value) {
		if (size < items.length) {
			items[size++] = value;
		} else throw new RuntimeException();
	}

	public final int pop() {
		if (size > 0) {
			return items[--size];
		} else throw new RuntimeException();
	}

	public final int peek() {
		if (size > 0) {
			return items[size - 1];
		} else throw new RuntimeException();
	}

	/**
	 * Indexes from the bottom: 0 is the oldest pushed value and size - 1 is the top.
	 */
	public final int at(int index) {
		if (index < 0 || index >= size) {
			throw new RuntimeException();
		}
		return items[index];
	}
}
