/*
 * Checked base exception for retain server failures; the fatal and transient subclasses say
 * whether a retry may help.
 */
package com.dorroren.exceptions;

/**
 * This is the parent of the retain Exceptions
 */
public class RetainServerException extends Exception {
	private static final long serialVersionUID = -4091723024515205021L;

	/**
	 * These constructors are protected, so outside this package only subclasses can create it.
	 */
	protected RetainServerException() {
		super();
	}

	protected RetainServerException(String message, Throwable cause) {
		super(message, cause);
	}

	protected RetainServerException(String message) {
		super(message);
	}

	protected RetainServerException(Throwable cause) {
		super(cause);
	}
}
