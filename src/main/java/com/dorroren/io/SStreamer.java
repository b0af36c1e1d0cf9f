package com.dorroren.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Copies a stream to another, optionally gzip-compressing or decompressing on the way,
 * and counts the bytes read from the source.
 */
public class SStreamer {

	/**
	 * 64 KiB, used when the constructor gets a size of zero or less.
	 */
	private static final int DEFAULT_BUFFER = 64 * 1024;

	private int bufferSize;
	private String name;
	private boolean compress;
	private boolean decompress;
	private boolean closeInputStream;
	private boolean closeOutputStream;
	/**
	 * Counts what the copy loop read: bytes after decompression, or chars for the Reader copy. The
	 * compressed output size is never counted.
	 */
	private int count;

	public SStreamer() {
		// Default buffer, no name, no gzip, and both streams closed after the copy.
		this(0, null, false, false, true);
	}

	public SStreamer(int bufferSize, String name, boolean compress, boolean decompress, boolean closeStreams) {
		this.bufferSize = bufferSize > 0 ? bufferSize : DEFAULT_BUFFER;
		this.name = name;
		this.compress = compress;
		this.decompress = decompress;
		this.closeInputStream = closeStreams;
		this.closeOutputStream = closeStreams;
	}

	public void copy(InputStream in, OutputStream out) throws IOException {
		// Reset on each call, so getCount reports only the latest copy.
		count = 0;
		// GZIPInputStream reads the gzip header here, so a source that is not gzip fails with an
		// IOException at this line.
		InputStream is = decompress ? new GZIPInputStream(in) : in;
		GZIPOutputStream gz = compress ? new GZIPOutputStream(out) : null;
		OutputStream os = gz != null ? gz : out;
		try {
			byte[] buf = new byte[bufferSize];
			int n;
			while ((n = is.read(buf)) != -1) {
				os.write(buf, 0, n);
				count += n;
			}
			if (gz != null) {
				// finish writes the gzip trailer even when the output stays open; a flush alone
				// would leave the gzip data incomplete.
				gz.finish();
			}
			os.flush();
		} catch (IOException e) {
			// With a name, the name prefixes the message and the original exception stays as the
			// cause.
			throw name == null ? e : new IOException(name + ": " + e.getMessage(), e);
		} finally {
			if (closeInputStream) {
				StreamUtils.close(is);
			}
			if (closeOutputStream) {
				// When compressing, os wraps out, so closing os closes out as well.
				StreamUtils.close(os);
			}
		}
	}

	/**
	 * Same loop for characters, with no gzip and no name prefix on errors.
	 */
	public void copy(Reader in, Writer w) throws IOException {
		count = 0;
		try {
			char[] buf = new char[bufferSize];
			int n;
			while ((n = in.read(buf)) != -1) {
				w.write(buf, 0, n);
				count += n;
			}
			w.flush();
		} finally {
			if (closeInputStream) {
				StreamUtils.close(in);
			}
			if (closeOutputStream) {
				StreamUtils.close(w);
			}
		}
	}

	public int getCount() {
		return count;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	public void setDecompress(boolean decompress) {
		this.decompress = decompress;
	}

	public void setCloseInputStream(boolean closeInputStream) {
		this.closeInputStream = closeInputStream;
	}

	public void setCloseOutputStream(boolean closeOutputStream) {
		this.closeOutputStream = closeOutputStream;
	}
}
