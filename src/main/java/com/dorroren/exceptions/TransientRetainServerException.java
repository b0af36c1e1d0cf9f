/*
 * Retain server failure that may clear on retry; it is the counterpart of
 * FatalRetainServerException under the same parent.
 */
package com.dorroren.exceptions;

/**
 * This means retrying the operation may resolve the error condition
 */
public class TransientRetainServerException extends RetainServerException {
	private static final long serialVersionUID = -4122224119390601366L;

	/**
	 * Public, unlike the parent's protected constructors.
	 */
	public TransientRetainServerException() {
		super();
	}

	public TransientRetainServerException(String message, Throwable cause) {
		super(message, cause);
	}

	public TransientRetainServerException(String message) {
		super(message);
	}

	public TransientRetainServerException(Throwable cause) {
		super(cause);
	}
}
