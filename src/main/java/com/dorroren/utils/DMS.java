package com.dorroren.utils;

import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.List;

/**
 * Helpers for the document/mail metadata: domains of addresses and bounded type-list look-ups.
 */
public class DMS {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(DMS.class);

	/** The part of an e-mail address after the last '@'; "" when there is none. */
	public static String getDomain(String email) {
		if (email == null) {
			return "";
		}
		int at = email.lastIndexOf('@');
		return at < 0 ? "" : email.substring(at + 1).trim();
	}

	/**
	 * list.get(index), or list.get(defaultIndex) when index is out of range (logged with the caller's name).
	 */
	public static String safeListReturn(List<String> list, int index, int defaultIndex, String caller) {
		if (index >= 0 && index < list.size()) {
			return list.get(index);
		}
		log.warn(caller + ": index " + index + " out of range 0.." + (list.size() - 1) + ", using " + defaultIndex);
		return list.get(defaultIndex);
	}
}
