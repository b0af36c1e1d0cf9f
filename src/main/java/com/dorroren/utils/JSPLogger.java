package com.dorroren.utils;

import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * The web front end's logger, and the folder its log files are written to.
 */
public class JSPLogger {

	private static final MNLogger logger = MNLoggerImpl.getMNLogger(JSPLogger.class);

	public static MNLogger getLogger() {
		return logger;
	}

	/**
	 * The folder of the root logger's file appender "R"; the temp folder when there is none.
	 */
	public static String getLogPath() {
		Appender a = Logger.getRootLogger().getAppender("R");
		if (a instanceof FileAppender && ((FileAppender) a).getFile() != null) {
			File parent = new File(((FileAppender) a).getFile()).getAbsoluteFile().getParentFile();
			if (parent != null) {
				return parent.getAbsolutePath();
			}
		}
		return System.getProperty("java.io.tmpdir");
	}
}
