package unnamed;

import java.io.ByteArrayInputStream;

/** ResettableStream — a byte array stream whose reset() returns to offset 0. */
public final class ResettableStream extends ByteArrayInputStream {
	public ResettableStream(byte[] data) {
		super(data);
	}
}
