package com.dorroren.utils;

import java.security.SecureRandom;

/**
 * String helpers used across the server.
 */
public class StringUtils {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String SALT_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static int stringToInt(String s, int defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long stringToLong(String s, long defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static short stringToShort(String s, short defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		try {
			return Short.parseShort(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The first max characters of s. */
	public static String cut(String s, int max) {
		if (s == null || s.length() <= max) {
			return s;
		}
		return s.substring(0, max);
	}

	public static String enforceLimit(String s, int max) {
		return enforceLimit(s, max, false, false);
	}

	/**
	 * Cuts s to at most max characters; with ellipsis the cut value ends in "...", with trim s is trimmed first.
	 */
	public static String enforceLimit(String s, int max, boolean ellipsis, boolean trim) {
		if (s == null) {
			return null;
		}
		if (trim) {
			s = s.trim();
		}
		if (max < 0) {
			max = 0;
		}
		if (s.length() <= max) {
			return s;
		}
		if (ellipsis && max > 3) {
			return s.substring(0, max - 3) + "...";
		}
		return s.substring(0, max);
	}

	public static String join(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/** A random 16-character value, for a new server id or worker password. */
	public static String getInitialSalt() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			sb.append(SALT_CHARS.charAt(RANDOM.nextInt(SALT_CHARS.length())));
		}
		return sb.toString();
	}
}
