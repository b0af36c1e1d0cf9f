package com.dorroren.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Date formats.
 */
public class DateUtils {

	/**
	 * A new format for the UTC times of SOAP documents (2008-05-21T13:45:00Z): it parses up to the seconds and
	 * ignores a fraction or 'Z' after them.
	 */
	public static DateFormat getUtcSoapDateFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		return f;
	}
}
