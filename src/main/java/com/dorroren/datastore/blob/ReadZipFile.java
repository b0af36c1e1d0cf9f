/*
 * Reads one named entry from a zip archive fully into memory and returns it as a
 * ByteArrayInputStream, so the returned stream stays usable after the zip file is closed. A
 * missing entry raises an IOException naming both the entry and the archive. The finally block
 * closes the entry stream, the buffer and then the zip. A failure closing the zip is passed to
 * ErrorHandle.reportError under "zipclose" rather than thrown, so it does not replace the returned
 * stream or an exception already in flight.
 */
package com.dorroren.datastore.blob;

import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.ErrorHandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ReadZipFile {

	public InputStream readFile(File zipFile, String filename) throws IOException {
		ZipFile zip = null;
		InputStream is = null;
		ByteArrayOutputStream os = null;

		try {
			zip = new ZipFile(zipFile);
			ZipEntry zipentry = zip.getEntry(filename);
			if (zipentry == null) {
				throw new IOException("Cannot find " + filename + " in " + zipFile);
			}
			os = new ByteArrayOutputStream();
			is = zip.getInputStream(zipentry);
			new SStreamer().copy(is, os);
			InputStream result = new ByteArrayInputStream(os.toByteArray());
			return result;
		} finally {
			StreamUtils.close(is);
			StreamUtils.close(os);
			IOException closeException = close(zip);
			if (closeException != null) {
				ErrorHandle.reportError("zipclose", closeException);
			}
		}
	}

	/**
	 * Returns the close failure instead of throwing it, so readFile can report it. A null zip,
	 * left when the ZipFile constructor failed, simply yields null.
	 */
	private IOException close(ZipFile zip) {
		try {
			if (zip != null) {
				zip.close();
			}
			return null;
		} catch (IOException e) {
			return e;
		}
	}
}
