// Local replacement for the Caringo CAStor SDK (com.caringo.client), for development and tests only.
package com.caringo.client;

/** Thrown when a storage policy breaks the lifepoint rules. */
public class InvalidPolicyException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidPolicyException(String message)
	{
		super(message);
	}
}
