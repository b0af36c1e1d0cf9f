// Local replacement for the Caringo CAStor SDK (com.caringo.client), for development and tests only.
package com.caringo.client;

/** Whether a lifepoint allows the stream to be deleted. */
public enum DeleteConstraint
{
	DELETABLE, NOT_DELETABLE
}
