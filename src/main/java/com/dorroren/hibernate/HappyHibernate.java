/*
 * Wraps one Hibernate Session and finishes its current transaction, either by committing or
 * rolling back, and then optionally closes the session. Runtime failures from commit, rollback and
 * close are caught. They are reported only when the matching flag is set, except close failures,
 * which are always reported. A commit failure triggers a rollback, and it is rethrown only on
 * request. Once closeHibernate has closed the session, the field is nulled. From then on every
 * method becomes a no-op, and closeHibernate only writes a trace line.
 */
package com.dorroren.hibernate;

import com.dorroren.utils.ErrorHandle;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class HappyHibernate {
	
	private static final MNLogger logger = MNLoggerImpl.getMNLogger(HappyHibernate.class);

	private Session hsession;
	private boolean logCommitExceptions = false; 
	private boolean logRollBackExceptions = false;
	
	public boolean isLogCommitExceptions() {
		return logCommitExceptions;
	}
	public void setLogCommitExceptions(boolean logCommitExceptions) {
		this.logCommitExceptions = logCommitExceptions;
	}



	public HappyHibernate(Session hsession) {
		this.hsession = hsession;
	}
	
	public HappyHibernate(Session hsession, boolean logCommitExceptions) {
		this.hsession = hsession;
		this.logCommitExceptions = logCommitExceptions;
	}
	
	/**
	 * Does nothing when the session is null. Rollback errors are swallowed and reported only if
	 * setLogRollBackExceptions(true) was called.
	 */
	public void rollbackHibernate() {
		try {
			if (hsession != null)
				hsession.getTransaction().rollback();	
		} catch (RuntimeException e) {
			if (logRollBackExceptions)
				ErrorHandle.reportError("rollback", e);
		}
	}

	public void commitHibernate() {
		this.commitHibernate(false);
	}
	
	/**
	 * Commits only an active transaction that has not already committed, so a repeated call is
	 * harmless. On a RuntimeException it optionally reports the error, rolls back, and rethrows
	 * only when throwExceptionFromCommit is true.
	 */
	public void commitHibernate(boolean throwExceptionFromCommit) {
		try {
			if (hsession != null) {
					Transaction t = hsession.getTransaction();
					if (t.isActive() && !t.wasCommitted()) {
						t.commit();					
					}			
			}			
		} catch (RuntimeException e) {
			if (logCommitExceptions)
				ErrorHandle.reportError("HappyHib.Commit", e);
			rollbackHibernate();
			if (throwExceptionFromCommit) { 
				throw e;
			}					
		}
	}



	
	public void closeHibernate(boolean fromException) {
		this.closeHibernate(fromException, true, false);
	}

	public void closeHibernate(boolean fromException, boolean closeSession) {
		this.closeHibernate(fromException, closeSession, false);
	}
	
	/**
	 * The finally block runs even when a commit rethrows, so the session is still closed. With
	 * closeSession false the session stays open and reusable.
	 */
	public void closeHibernate(boolean fromException, boolean closeSession, boolean throwExceptionAfterCommit) {
		if (hsession != null) {
			try {
				if (fromException)
					rollbackHibernate();
				else
					commitHibernate(throwExceptionAfterCommit);
			} finally {
				if (closeSession) {
					try {
						if (hsession.isOpen())
							hsession.close();	
					} catch (RuntimeException e) {
						ErrorHandle.reportError("closeSession", e);
					}
					// Nulling the session turns later calls on this wrapper into no-ops.
					hsession = null;
				}
			}
		} else {
			logger.trace("closeHibernate called with null session");
		}
	}

	public void setLogRollBackExceptions(boolean logRollBackExceptions) {
		this.logRollBackExceptions = logRollBackExceptions;
	}
}
