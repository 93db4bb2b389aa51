package unnamed;

/**
 * KeyedValue — an int key with two flags and a data array.
 * Equality and hash code use the key only.
 */
public final class KeyedValue {

	private int hash;

	public boolean flagA;

	public boolean flagB;

	public Object[] data;

	/**
	 * Note the argument order: flagB comes before flagA.
	 */
	public KeyedValue(int hash, boolean flagB, boolean flagA, Object[] data) {
		this.hash = hash;
		this.flagB = flagB;
		this.flagA = flagA;
		this.data = data;
	}

	public final int hashCode() {
		return this.hash;
	}

	public final boolean equals(Object o) {
		if (!(o instanceof KeyedValue)) return false;
		KeyedValue kv = (KeyedValue) o;
		// Only the key is compared, matching hashCode; the flags and data play no part.
		if (kv.hash == this.hash) return true;
		return false;
	}
}
