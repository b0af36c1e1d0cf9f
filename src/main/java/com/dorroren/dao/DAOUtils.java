package com.dorroren.dao;

/**
 * String columns are never stored empty or null (Oracle reads '' as NULL): an empty value is kept as one blank,
 * and values are cut to the column's length.
 */
public class DAOUtils {

	public static final String EMPTY = " ";

	public static String safeGet(String value) {
		// One stored blank reads back as "", so a value that really was " " also comes back as "".
		if (value == null || EMPTY.equals(value)) {
			return "";
		}
		return value;
	}

	public static String safeSet(String value) {
		if (value == null || value.length() == 0) {
			return EMPTY;
		}
		return value;
	}

	public static String safeSet(String value, int maxLength) {
		value = safeSet(value);
		// The cut runs after blank substitution. Example: safeSet("abcdef", 4) gives "abcd";
		// safeSet(null, 4) gives " ".
		if (value.length() > maxLength) {
			return value.substring(0, maxLength);
		}
		return value;
	}
}
