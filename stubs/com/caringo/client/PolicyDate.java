// Local replacement for the Caringo CAStor SDK (com.caringo.client), for development and tests only.
package com.caringo.client;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** End date of a lifepoint, written in the HTTP date format CAStor uses. */
public class PolicyDate
{
	private final Date date;

	public PolicyDate(Date date)
	{
		this.date = new Date(date.getTime());
	}

	Date getDate()
	{
		return new Date(date.getTime());
	}

	static SimpleDateFormat httpFormat()
	{
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	@Override
	public String toString()
	{
		return httpFormat().format(date);
	}
}
