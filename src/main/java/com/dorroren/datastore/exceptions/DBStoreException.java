/*
 * Checked exception for database store failures; the single-exception constructor reuses the
 * wrapped exception's message and keeps it as the cause.
 */
package com.dorroren.datastore.exceptions;

public class DBStoreException extends Exception {
	private static final long serialVersionUID = 8394283554861937673L;

	public DBStoreException(Exception e) {
		super(e.getMessage(), e);
	}
	public DBStoreException(String message, Throwable cause) {
		super(message,cause);
	}
	public DBStoreException(String message) {
		super(message);
	}

}
