package unnamed;

/** IntKey — a mutable int used as a Hashtable key. */
public final class IntKey {
	/**
	 * Changing value while the key is in a Hashtable strands its entry.
	 */
	public int value;

	public IntKey() {
	}

	public IntKey(int value) {
		this.value = value;
	}

	public final int hashCode() {
		return value;
	}

	public final boolean equals(Object o) {
		return o instanceof IntKey && ((IntKey) o).value == value;
	}
}
