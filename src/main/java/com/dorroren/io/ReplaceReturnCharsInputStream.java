package com.dorroren.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns every line end (LF, CR or CRLF) into CRLF.
 */
public class ReplaceReturnCharsInputStream extends FilterInputStream {

	/**
	 * pending holds the LF still owed after a CR was returned; -1 means none.
	 */
	private int pending = -1;
	private boolean lastWasCR;

	public ReplaceReturnCharsInputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		if (pending != -1) {
			int c = pending;
			pending = -1;
			return c;
		}
		int c = in.read();
		// An LF right after a CR was already sent as part of CRLF, so it is skipped.
		if (c == '\n' && lastWasCR) {
			lastWasCR = false;
			c = in.read();
		}
		lastWasCR = false;
		if (c == '\r') {
			lastWasCR = true;
			pending = '\n';
		} else if (c == '\n') {
			// A lone LF is returned as CR, with the LF queued for the next read.
			pending = '\n';
			c = '\r';
		}
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int i = 0;
		while (i < len) {
			int c = read();
			if (c == -1) {
				break;
			}
			b[off + i++] = (byte) c;
			// Stops early when the source has nothing buffered and nothing is pending, so a
			// partial read does not block.
			if (in.available() == 0 && pending == -1) {
				break;
			}
		}
		// -1 only at end of stream with nothing copied; a len of 0 returns 0.
		return i == 0 && len > 0 ? -1 : i;
	}

	public boolean markSupported() {
		return false;
	}
}
