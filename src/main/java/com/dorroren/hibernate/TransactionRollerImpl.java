package com.dorroren.hibernate;

import com.dorroren.exceptions.RetainTransactionException;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import org.hibernate.Session;

/**
 * Every method synchronizes on the instance, so setSession cannot swap the session in the middle
 * of begin or commit.
 */
public class TransactionRollerImpl implements TransactionRoller {
	private static final MNLogger log = MNLoggerImpl.getMNLogger(TransactionRollerImpl.class);

	private Session session;

	/**
	 * @param session
	 *            the session to use as the starting point
	 */
	public synchronized void setSession(Session session) {
		this.session = session;
	}

	/**
	 * @return session
	 */
	public synchronized Session getSession() {
		return session;
	}

	/**
	 * <p>
	 * Start the transaction <b>only</b> - make sure you set the session with setSession, or this will be a no-op.
	 * </p>
	 * 
	 * @throws RetainTransactionException
	 *             when required by Hibernate
	 */
	public synchronized void begin() throws RetainTransactionException {
		// A null session is only logged, so the call returns normally without starting or
		// committing anything.
		if (session != null) {
			try {
				session.beginTransaction();
			} catch (RuntimeException e) {
				log.error("", e);
				throw new RetainTransactionException(e);
			}
		} else {
			log.fatal("Session is null in TransactionRoller - should never occur");
		}
	}

	/**
	 * <p>
	 * Commit the session
	 * </p>
	 * 
	 * @throws RetainTransactionException
	 *             when required by Hibernate
	 */
	public synchronized void commit() throws RetainTransactionException {
		if (session != null) {
			try {
				session.getTransaction().commit();
			} catch (RuntimeException e) {
				log.error("", e);
				throw new RetainTransactionException(e);
			}
		} else {
			log.fatal("Session is null in TransactionRoller - should never occur");
		}
	}

}
