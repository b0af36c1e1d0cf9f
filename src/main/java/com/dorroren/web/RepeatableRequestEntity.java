/*
 * Buffers a request body once so Commons HttpClient can write it again on each retry. The
 * constructor drains the stream into a byte array or a temp file, and writeRequest replays
 * whichever one holds the body. getContentLength reports the bytes actually copied. The temp file
 * stays on disk until destroy runs.
 */
package com.dorroren.web;

import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * A request body that can be sent again on a retry: the stream is read once, into memory when small, else into a
 * temp file that destroy() deletes.
 */
public class RepeatableRequestEntity implements RequestEntity {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(RepeatableRequestEntity.class);

	private static final long MEMORY_LIMIT = 1024 * 1024;

	private byte[] data;
	private File file;
	private final long length;

	public RepeatableRequestEntity(InputStream is, long size) throws IOException {
		// A negative size takes the file path, as does any size above the limit.
		if (size >= 0 && size <= MEMORY_LIMIT) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream((int) size);
			// length counts the bytes read, which can differ from the size given; with size 0 the
			// array grows as needed.
			length = copy(is, baos);
			data = baos.toByteArray();
		} else {
			file = File.createTempFile("request", ".tmp");
			OutputStream os = new FileOutputStream(file);
			try {
				length = copy(is, os);
			} finally {
				// The file stream is closed even if the copy fails; the input stream is not closed
				// here.
				os.close();
			}
		}
	}

	private static long copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		long count = 0;
		int n;
		while ((n = is.read(buf)) != -1) {
			os.write(buf, 0, n);
			count += n;
		}
		return count;
	}

	public boolean isRepeatable() {
		return true;
	}

	public void writeRequest(OutputStream out) throws IOException {
		if (data != null) {
			out.write(data);
			return;
		}
		// Each call opens a new stream on the file, so every send starts from the first byte.
		InputStream is = new FileInputStream(file);
		try {
			copy(is, out);
		} finally {
			is.close();
		}
	}

	public long getContentLength() {
		return length;
	}

	public String getContentType() {
		return "application/octet-stream";
	}

	/** Deletes the temp file, if any. */
	public void destroy() {
		data = null;
		// A failed delete is only logged.
		if (file != null && file.exists() && !file.delete()) {
			log.warn("Could not delete " + file.getAbsolutePath());
		}
	}
}
