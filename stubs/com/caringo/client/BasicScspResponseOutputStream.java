// Local replacement for the Caringo CAStor SDK (com.caringo.client), for development and tests only.
package com.caringo.client;

import org.apache.commons.httpclient.Header;

/** Receives the status code and headers of a write, info or delete response. */
public class BasicScspResponseOutputStream
{
	private int statusCode;
	private Header[] headers = new Header[0];

	void setResponse(int statusCode, Header[] headers)
	{
		this.statusCode = statusCode;
		this.headers = headers;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public Header[] getHeaders()
	{
		return headers;
	}

	public String getHeader(String name)
	{
		for (Header h : headers)
		{
			if (h.getName().equalsIgnoreCase(name))
				return h.getValue();
		}
		return null;
	}
}
