/*
 * Spools a one-shot input stream into a temporary file and hands back a buffered stream over that
 * file. getInputStreamOnLargeFile may be called once, and closeLargeFile afterwards closes that
 * stream and deletes the file.
 */
package com.dorroren.engine.amazons3;

import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class As3LargeFile {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(As3LargeFile.class);

	private final String docName;
	private final InputStream originalStream;
	private File tempFile = null;
	private InputStream newStream = null;
	private boolean alreadydone = false;

	public As3LargeFile(InputStream originalStream, String documentName) {
		this.originalStream = originalStream;
		this.docName = documentName;
	}

	public final InputStream getInputStreamOnLargeFile() throws IOException {
		FileOutputStream fos = null;

		// The flag is set before any work, so a second call fails even if the first one threw.
		if (alreadydone) {
			throw new IOException("You've already called me before!");
		}
		alreadydone = true;

		try {
			// docName becomes the temp file prefix; File.createTempFile rejects prefixes shorter
			// than three characters.
			tempFile = File.createTempFile(docName, ".tmp");

			fos = new FileOutputStream(tempFile);

			(new SStreamer()).copy(originalStream, fos);

			newStream = new FileInputStream(tempFile);

			newStream = new BufferedInputStream(newStream);
		} catch (IOException e) {
			StreamUtils.close(fos);
			StreamUtils.close(newStream);

			if (tempFile != null && !tempFile.delete()) {
				log.warn(tempFile.getPath() + " couldn't be deleted.");
			}
			throw e;
		} finally {
			// The original stream is closed on success and failure alike, so the caller must not
			// reuse it.
			StreamUtils.close(originalStream);
			StreamUtils.close(fos);
		}

		return newStream;
	}

	public final void closeLargeFile() {

		StreamUtils.close(newStream);

		if (tempFile != null) {
			if (!tempFile.delete()) {
				log.warn(tempFile.getPath() + " couldn't be deleted.");
			}
		}

	}

}
