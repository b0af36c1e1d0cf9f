package com.dorroren.exceptions;

import java.io.IOException;

/**
 * This means the IO may be able to succeed with a retry.
 */
public class NonFatalIOException extends IOException {
	/**
	 * Extends IOException, so it can be thrown wherever IOException is declared and caught by
	 * those handlers.
	 */
	private static final long serialVersionUID = -7099473860149344L;
	
	public NonFatalIOException() {
		super();
	}
	
	public NonFatalIOException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public NonFatalIOException(String message) {
		super(message);
	}
	
	public NonFatalIOException(Throwable cause) {
		super(cause);
	}
}
