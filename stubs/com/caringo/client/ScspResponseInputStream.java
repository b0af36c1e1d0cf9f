// Local replacement for the Caringo CAStor SDK (com.caringo.client), for development and tests only.
package com.caringo.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Response of a read: status code and the stream body (empty unless 200). */
public class ScspResponseInputStream
{
	private final int statusCode;
	private final InputStream in;

	ScspResponseInputStream(int statusCode, InputStream in)
	{
		this.statusCode = statusCode;
		this.in = in == null ? new ByteArrayInputStream(new byte[0]) : in;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public InputStream getInputStream()
	{
		return in;
	}

	public void disconnect()
	{
		try
		{
			in.close();
		} catch (IOException e)
		{
			// nothing to release
		}
	}
}
