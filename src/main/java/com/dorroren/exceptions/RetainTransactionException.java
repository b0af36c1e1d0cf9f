/*
 * Checked exception for transaction failures; it extends Exception directly, so handlers that
 * catch RetainServerException do not catch it.
 */
package com.dorroren.exceptions;

public class RetainTransactionException extends Exception {
	/**
	 * A fixed ID keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = -4091723024515205676L;
	
    public RetainTransactionException() {
        super();
    }
    public RetainTransactionException(String message, Throwable cause) {
        super(message, cause);
    }
    public RetainTransactionException(String message) {
        super(message);
    }
    public RetainTransactionException(Throwable cause) {
        super(cause);
    }
}
