package unnamed;

/** CacheKey — a mutable image id used as the image cache's key. */
public final class CacheKey {
	public int id;

	public CacheKey() {
	}

	public CacheKey(int id) {
		this.id = id;
	}

	public final int hashCode() {
		return id;
	}

	public final boolean equals(Object o) {
		return o instanceof CacheKey && ((CacheKey) o).id == id;
	}
}
