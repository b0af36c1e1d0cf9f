/*
 * Checked exception for datastore failures; its constructors take a cause, a message and cause, or
 * a message.
 */
package com.dorroren.datastore.exceptions;

public class DataStoreException extends Exception {
	private static final long serialVersionUID = 8394283554861937675L;

	public DataStoreException(Throwable e) {
		// Copies the cause's message, so e must be non-null or a NullPointerException is thrown.
		super(e.getMessage(), e);
	}
	public DataStoreException(String message, Throwable cause) {
		super(message, cause);
	}
	public DataStoreException(String message) {
		super(message);
	}

}
