package com.dorroren.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads no more than a given number of bytes from the stream beneath.
 */
public class LimitedInputStream extends FilterInputStream {

	private long remaining;
	private final boolean closeUnderlying;

	public LimitedInputStream(InputStream in, int limit) {
		this(in, limit, true);
	}

	public LimitedInputStream(InputStream in, int limit, boolean closeUnderlying) {
		super(in);
		this.remaining = limit;
		this.closeUnderlying = closeUnderlying;
	}

	public int read() throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		// Only bytes actually delivered count against the limit; end of stream leaves remaining
		// unchanged.
		int c = in.read();
		if (c != -1) {
			remaining--;
		}
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining <= 0) {
			return -1;
		}
		// The request is capped at what is left. For example, with a limit of 10 after 7 bytes, a
		// 4096-byte request asks for 3.
		int n = in.read(b, off, (int) Math.min(len, remaining));
		if (n > 0) {
			remaining -= n;
		}
		return n;
	}

	public int available() throws IOException {
		return (int) Math.min(in.available(), remaining);
	}

	/**
	 * A reset would move the stream back without restoring remaining, so mark is refused.
	 */
	public boolean markSupported() {
		return false;
	}

	/**
	 * With closeUnderlying false, the wrapped stream stays open for further use.
	 */
	public void close() throws IOException {
		if (closeUnderlying) {
			in.close();
		}
	}
}
