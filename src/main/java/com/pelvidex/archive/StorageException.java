package com.pelvidex.archive;

/**
 * A storage engine could not store or read a document; the cause says why.
 */
public class StorageException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Throwable sets the message to cause.toString() when the cause is non-null.
	 */
	public StorageException(Throwable cause) {
		super(cause);
	}

	public StorageException(String message) {
		super(message);
	}
}
