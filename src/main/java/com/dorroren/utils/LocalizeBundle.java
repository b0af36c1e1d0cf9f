package com.dorroren.utils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized strings from the resource bundles on the classpath (e.g. messages/storage_de.properties).
 */
public class LocalizeBundle {

	/**
	 * The text of key in bundle ("messages/storage") for the locale ("en", "de_DE"); the key itself when there is
	 * none.
	 */
	public static String alizeString(String locale, String bundle, String key) {
		try {
			return ResourceBundle.getBundle(bundle.replace('/', '.'), toLocale(locale)).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	private static Locale toLocale(String locale) {
		if (locale == null || locale.length() == 0) {
			return Locale.ENGLISH;
		}
		String[] parts = locale.split("[_-]");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}
}
