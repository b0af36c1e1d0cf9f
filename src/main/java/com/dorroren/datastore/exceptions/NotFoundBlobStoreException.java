/*
 * Subtype of BlobStoreException that signals a missing blob, so callers catching
 * BlobStoreException also receive it; the constructors take the same three forms as
 * DBStoreException.
 */
package com.dorroren.datastore.exceptions;

public class NotFoundBlobStoreException extends BlobStoreException {
	private static final long serialVersionUID = 839423554861937673L;

	public NotFoundBlobStoreException(Exception e) {
		super(e.getMessage(), e);
	}
	public NotFoundBlobStoreException(String message, Throwable cause) {
		super(message,cause);
	}
	public NotFoundBlobStoreException(String message) {
		super(message);
	}

}
