package com.dorroren.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

/**
 * Reports errors to the error log.
 */
public class ErrorHandle {

	private static final MNLogger logger = MNLoggerImpl.getMNLogger(ErrorHandle.class);

	public static String exceptionToString(Throwable t) {
		if (t == null) {
			return "null";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static void reportError(String where, Throwable t) {
		logger.error(where, t);
	}

	public static void reportError(String where, String message) {
		logger.error(where + ": " + message);
	}

	public static void reportError(String where, Object problem) {
		if (problem instanceof Throwable) {
			reportError(where, (Throwable) problem);
		} else {
			reportError(where, String.valueOf(problem));
		}
	}

	public static void reportError(String where, String message, MNLogger log) {
		log.error(where + ": " + message);
	}
}
