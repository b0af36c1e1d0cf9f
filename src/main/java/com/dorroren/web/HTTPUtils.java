package com.dorroren.web;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * HTTP helpers.
 */
public class HTTPUtils {

	/**
	 * The name=value pairs of a query string (a=1&amp;b=x%20y), URL-decoded with the given encoding; a name without
	 * '=' gets "".
	 */
	public static Properties queryStringToProperties(String query, String encoding) throws UnsupportedEncodingException {
		Properties p = new Properties();
		if (query == null) {
			return p;
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			p.setProperty(URLDecoder.decode(name, encoding), URLDecoder.decode(value, encoding));
		}
		return p;
	}
}
