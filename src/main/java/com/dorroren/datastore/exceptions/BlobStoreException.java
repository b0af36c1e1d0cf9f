/*
 * Checked exception for blob storage failures; its constructors take a cause, a message and cause,
 * or a message.
 */
package com.dorroren.datastore.exceptions;

public class BlobStoreException extends Exception {
	private static final long serialVersionUID = 8394283554861937674L;

	public BlobStoreException(Throwable e) {
		// Copies the cause's message, so e must be non-null or a NullPointerException is thrown.
		super(e.getMessage(), e);
	}
	public BlobStoreException(String message, Throwable cause) {
		super(message, cause);
	}
	public BlobStoreException(String message) {
		super(message);
	}

}
