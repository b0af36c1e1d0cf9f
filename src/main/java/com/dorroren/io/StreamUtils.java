package com.dorroren.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Small stream helpers: quiet close, read fully, read one line.
 */
public class StreamUtils {

	/**
	 * Null is ignored and an IOException from close is swallowed; other exceptions pass through.
	 */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	public static ByteArrayOutputStream readCompleteInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The default SStreamer closes both streams, so is is closed when this returns.
		SStreamer ss = new SStreamer();
		ss.copy(is, baos);
		return baos;
	}

	public static String readCompleteInputStream(InputStream is, String charset) throws IOException {
		// charset is a name; an unknown one throws UnsupportedEncodingException.
		return readCompleteInputStream(is).toString(charset);
	}

	public static char[] readCompleteReader(Reader r) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		int n;
		// The reader is closed in every case, including on failure.
		try {
			while ((n = r.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
		} finally {
			close(r);
		}
		return sb.toString().toCharArray();
	}

	/**
	 * Reads up to (not including) the next LF, dropping a CR before it; the stream is left just after the LF.
	 * The line is read as UTF-8.
	 */
	public static String readOneLineOfInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int c;
		// Reads one byte at a time so nothing past the LF is consumed.
		while ((c = is.read()) != -1 && c != '\n') {
			baos.write(c);
		}
		byte[] line = baos.toByteArray();
		int len = line.length;
		// Only one trailing CR is dropped. At end of stream without an LF, the partial line is
		// returned; an empty stream gives an empty string.
		if (len > 0 && line[len - 1] == '\r') {
			len--;
		}
		return new String(line, 0, len, "UTF-8");
	}
}
