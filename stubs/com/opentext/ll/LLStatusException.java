// Local replacement for the OpenText EasyLAPI library (com.opentext.ll), for development and tests only.
package com.opentext.ll;

/** A failed Livelink call. "Object not found" has the message "-1". */
public class LLStatusException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public LLStatusException(String message, Exception cause)
	{
		super(message, cause);
	}
}
