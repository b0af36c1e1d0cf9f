package com.dorroren.exceptions;

/**
 * This means there's a non-recoverable failure in the server --
 * retrying probably won't help.
 */
public class FatalRetainServerException extends RetainServerException {
	private static final long serialVersionUID = -7099473860149926247L;
	
	/**
	 * Public constructors make this throwable directly; catch it before RetainServerException to
	 * tell it apart from transient failures.
	 */
	public FatalRetainServerException() {
        super();
    }
    public FatalRetainServerException(String message, Throwable cause) {
        super(message, cause);
    }
    public FatalRetainServerException(String message) {
        super(message);
    }
    public FatalRetainServerException(Throwable cause) {
        super(cause);
    }
}
