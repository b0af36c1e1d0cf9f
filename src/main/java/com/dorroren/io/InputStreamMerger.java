/*
 * Queues streams and reads them in order, closing and dropping each one once it reports end of
 * stream.
 */
package com.dorroren.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Reads the appended streams one after the other, as one stream.
 */
public class InputStreamMerger extends InputStream {

	private final LinkedList<InputStream> streams = new LinkedList<InputStream>();

	public void appendInputStream(InputStream is) {
		streams.add(is);
	}

	public int read() throws IOException {
		while (!streams.isEmpty()) {
			int c = streams.getFirst().read();
			if (c != -1) {
				return c;
			}
			StreamUtils.close(streams.removeFirst());
		}
		return -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		while (!streams.isEmpty()) {
			// A single read returns bytes from the current stream only, never from two at once,
			// and returns -1 only when every stream is used up.
			int n = streams.getFirst().read(b, off, len);
			if (n >= 0) {
				return n;
			}
			StreamUtils.close(streams.removeFirst());
		}
		return -1;
	}

	public void close() {
		for (InputStream is : streams) {
			StreamUtils.close(is);
		}
		streams.clear();
	}
}
