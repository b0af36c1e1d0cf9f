// Local replacement for the Caringo CAStor SDK (com.caringo.client), for development and tests only.
package com.caringo.client;

/** Thrown when a request cannot be carried out (here: local I/O failure or stopped client factory). */
public class ScspExecutionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ScspExecutionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
