package com.dorroren.migrate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger of the configuration migration: every line goes to the console and to
 * the log file named by getLocation() (in the working directory).
 */
public class SimpleLoggerImpl implements SimpleLogger {

	private final File location = new File(System.getProperty("user.dir"), "MigrateDB.log").getAbsoluteFile();
	private PrintWriter out;

	public String getLocation() {
		return location.getPath();
	}

	/**
	 * Opens the file lazily in append mode with auto-flush. If opening fails, logging goes to the
	 * console only, and the open is tried again on each later call.
	 */
	public synchronized void init() {
		if (out != null) {
			return;
		}
		try {
			out = new PrintWriter(new FileWriter(location, true), true);
		} catch (IOException e) {
			System.err.println("Cannot write the log file " + location + ": " + e);
		}
	}

	public synchronized void destroy() {
		if (out != null) {
			out.close();
			out = null;
		}
	}

	public synchronized void log(String msg) {
		System.out.println(msg);
		init();
		if (out != null) {
			out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg);
		}
	}

	/**
	 * The stack trace goes to both the console and the file.
	 */
	public synchronized void logError(String msg, Throwable t) {
		log("ERROR: " + msg + " " + t);
		t.printStackTrace(System.out);
		if (out != null) {
			t.printStackTrace(out);
		}
	}
}
