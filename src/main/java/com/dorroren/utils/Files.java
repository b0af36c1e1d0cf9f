package com.dorroren.utils;

import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.io.IOException;

/**
 * File system checks.
 */
public class Files {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(Files.class);

	private static final int MKDIRS_TRIES = 5;

	/** True when a file can be created (and deleted again) in the folder path, creating the folder if needed. */
	public static boolean checkWrite(String path) {
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		if (!mkdirsWithRetry(dir)) {
			return false;
		}
		try {
			File probe = File.createTempFile("write", ".tmp", dir);
			return probe.delete();
		} catch (IOException e) {
			log.warn("Cannot write to " + path + ": " + e);
			return false;
		}
	}

	/**
	 * Creates the folder and its parents; tries again a few times, since another thread may be creating the same
	 * parents. True when the folder exists afterwards.
	 */
	public static boolean mkdirsWithRetry(File dir) {
		for (int i = 0; i < MKDIRS_TRIES; i++) {
			if (dir.isDirectory() || dir.mkdirs() || dir.isDirectory()) {
				return true;
			}
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		log.error("Cannot create folder " + dir.getAbsolutePath());
		return false;
	}
}
