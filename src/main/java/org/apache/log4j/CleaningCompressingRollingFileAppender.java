package org.apache.log4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.helpers.LogLog;

/**
 * A RollingFileAppender that can gzip the files it rolls (file.1 becomes file.1.gz, and the .gz files are shifted
 * like the plain ones) and delete rolled files older than maxAge days. Both are switched by the properties
 * CompressEnabled, AgingEnabled and MaxAge (log4j configuration or ASConfig); both happen at each roll-over.
 */
public class CleaningCompressingRollingFileAppender extends RollingFileAppender {

	private static final String GZ = ".gz";
	/**
	 * One day is 86,400,000 ms. The long type keeps maxAge * DAY_MS out of int range: 30 days is
	 * 2,592,000,000.
	 */
	private static final long DAY_MS = 24L * 60L * 60L * 1000L;

	/**
	 * volatile, so a change made on another thread is seen by the next roll-over.
	 */
	private volatile boolean compressEnabled = false;
	private volatile boolean agingEnabled = false;
	private volatile int maxAge = 10;

	public boolean getCompressEnabled() {
		return compressEnabled;
	}

	public void setCompressEnabled(boolean compressEnabled) {
		this.compressEnabled = compressEnabled;
	}

	public boolean getAgingEnabled() {
		return agingEnabled;
	}

	public void setAgingEnabled(boolean agingEnabled) {
		this.agingEnabled = agingEnabled;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	@Override
	public void rollOver() {
		// The .gz files move up before the parent renames file to file.1; otherwise compressing
		// the new file.1 would overwrite the existing file.1.gz.
		if (fileName != null && maxBackupIndex > 0) {
			shiftCompressed();
		}
		super.rollOver();
		if (fileName == null) {
			return;
		}
		// With maxBackupIndex 0 no file.1 is kept, so there is nothing to compress.
		if (compressEnabled && maxBackupIndex > 0) {
			compress(new File(fileName + ".1"));
		}
		// A maxAge of 0 or less leaves aging off even when it is enabled.
		if (agingEnabled && maxAge > 0) {
			deleteOldFiles();
		}
	}

	/** Makes room for the new file.1: drops file.max.gz and renames file.i.gz to file.(i+1).gz. */
	private void shiftCompressed() {
		File last = new File(fileName + "." + maxBackupIndex + GZ);
		if (last.exists() && !last.delete()) {
			LogLog.warn("Could not delete " + last);
		}
		// This goes from the top down, so each rename targets a name already moved away.
		for (int i = maxBackupIndex - 1; i >= 1; i--) {
			File f = new File(fileName + "." + i + GZ);
			if (f.exists() && !f.renameTo(new File(fileName + "." + (i + 1) + GZ))) {
				LogLog.warn("Could not rename " + f);
			}
		}
	}

	private static void compress(File file) {
		if (!file.isFile()) {
			return;
		}
		File gz = new File(file.getPath() + GZ);
		try {
			InputStream in = new FileInputStream(file);
			try {
				OutputStream out = new GZIPOutputStream(new FileOutputStream(gz));
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// The plain file's time is kept so that aging counts from when the log was written,
			// not from when it was compressed.
			gz.setLastModified(file.lastModified());
			if (!file.delete()) {
				LogLog.warn("Could not delete " + file + " after compressing it");
			}
		} catch (IOException e) {
			LogLog.error("Could not compress " + file, e);
			// A partial .gz is removed; the plain file stays in place.
			gz.delete();
		}
	}

	/** Deletes the rolled files (file.N, file.N.gz) last written more than maxAge days ago. */
	private void deleteOldFiles() {
		File current = new File(fileName).getAbsoluteFile();
		File dir = current.getParentFile();
		File[] files = dir == null ? null : dir.listFiles();
		// With no parent folder or an unreadable one, there is nothing to clean.
		if (files == null) {
			return;
		}
		String prefix = current.getName() + ".";
		long oldest = System.currentTimeMillis() - maxAge * DAY_MS;
		for (File f : files) {
			String rest = f.getName().startsWith(prefix) ? f.getName().substring(prefix.length()) : null;
			// For app.log this matches app.log.3 and app.log.3.gz but not app.log itself or
			// app.log.bak.
			if (rest != null && rest.matches("\\d+(\\.gz)?") && f.lastModified() < oldest) {
				if (f.delete()) {
					LogLog.debug("Deleted old log file " + f);
				} else {
					LogLog.warn("Could not delete old log file " + f);
				}
			}
		}
	}
}
