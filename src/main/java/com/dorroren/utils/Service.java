package com.dorroren.utils;

/**
 * Checks on configuration values.
 */
public class Service {

	public static boolean hasLength(String s) {
		return s != null && s.length() > 0;
	}
}
