package com.dorroren.exceptions;

import java.io.IOException;

/**
 * This means the IO will not succeed with a retry (broken connection, out of space...).
 */
public class FatalIOException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the original IOException as the cause, so callers can tell non-retryable failures
	 * apart by type alone.
	 */
	public FatalIOException(IOException cause) {
		super(cause);
	}
}
