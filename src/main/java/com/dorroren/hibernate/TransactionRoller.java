package com.dorroren.hibernate;

import com.dorroren.exceptions.RetainTransactionException;

/**
 * Lets callers start and commit a session transaction as two separate steps.
 */
public interface TransactionRoller {

	/**
	 * <p>
	 * Start the transaction <b>only</b> - make sure you set the session with setSession first, or this will be a
	 * no-op.
	 * </p>
	 * 
	 * @throws RetainTransactionException
	 *             when required by Hibernate
	 */
	public void begin() throws RetainTransactionException;

	/**
	 * <p>
	 * Commit the session's current transaction.
	 * </p>
	 * 
	 * @throws RetainTransactionException
	 *             when required by Hibernate
	 */
	public void commit() throws RetainTransactionException;
}
