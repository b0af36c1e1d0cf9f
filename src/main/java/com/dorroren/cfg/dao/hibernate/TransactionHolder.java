package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.dao.interfaces.DbTransactionManager;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import org.apache.log4j.BasicConfigurator;

/**
 * Tracks the state of one transaction on the shared transaction manager. Nothing is synchronized;
 * only the two time fields are volatile.
 */
public class TransactionHolder implements ITransactionHolder {

	/**
	 * A null sentinel, so every != comparison against it is a null check.
	 */
	public static final Exception EMPTY_EXCEPTION_OBJECT = null;
	/**
	 * transaction manager
	 */
	private final DbTransactionManager mgr;
	/**
	 * whether an exception has occured during a transaction.
	 */
	private boolean exception = false;

	/**
	 * whether a transaction is happening.
	 */
	private boolean inTransaction = false;

	private Exception exceptionObject = EMPTY_EXCEPTION_OBJECT;

	/**
	 * Time the transaction began or was last committed
	 */
	private volatile long transactionTime = 0;
	
	/**
	 * Default commit warning time, time in milliseconds a transaction must take before warning users
	 */
	private volatile long warningTime;

	private static final MNLogger log = MNLoggerImpl.getMNLogger(TransactionHolder.class);
	
	public TransactionHolder() {
		mgr = DbManagerSpringImpl.getInstance().getTransactionManager();
		
		warningTime = 2500; // 2.5 seconds
	}
	
	public TransactionHolder(long warningTime) {
		mgr = DbManagerSpringImpl.getInstance().getTransactionManager();
		
		this.warningTime = warningTime;
	}	

	/**
	 * Begin a transaction.
	 * 
	 * @exception RetainConfigDataAccessException
	 *                when the transaction cannot be started
	 */
	public void begin() throws RetainConfigDataAccessException {
		// Leftover exception state is cleared here so it cannot force a rollback of the new
		// transaction.
		if (exception || (exceptionObject != EMPTY_EXCEPTION_OBJECT)) {
			log.warn("Begin transaction with exception state - this is probably a programming error");
			//log a stack trace
			logStackTrace();
			
			exception = false;
			exceptionObject = EMPTY_EXCEPTION_OBJECT;
		}
		inTransaction = true;
		mgr.begin();
		transactionTime = System.currentTimeMillis();
	}

	public void commit(long warningInterval) throws RetainConfigDataAccessException {
		// Only a warning; the commit still goes ahead.
		if(!inTransaction) {
			log.warn("You called commit without a transaction!");
			logStackTrace();
		}
		inTransaction = false;
		long transaction = System.currentTimeMillis() - transactionTime;
		
		// transactionTime > 0 skips the check when begin never ran. With the default of 2500, a
		// 3000 ms transaction logs a warning.
		if(transaction > warningInterval && transactionTime > 0) {
			log.warn("LONG LIVED Transaction - " + transaction + "ms - > " + warningInterval + " may lead to deadlock");
			//log a stack trace
			logStackTrace();
		}		
		// Reset so a later commit without begin measures from this commit.
		transactionTime = System.currentTimeMillis();
	
		mgr.commit();
	}

	public void commit() throws RetainConfigDataAccessException {
		commit(warningTime);
	}

	public void rollback() {
		if(!inTransaction) {
			log.warn("You called rollback without a transaction!");
			logStackTrace();
		}
			
		inTransaction = false;
		mgr.rollback();
	}

	public void setException(boolean e) {
		exception = e;
		exceptionObject = EMPTY_EXCEPTION_OBJECT;
	}

	/**
	 * Sets an exception object
	 * when in exception state, {@link #commitOrRollback()} calls will be rolledback
	 * and an exception logged
	 * @param exceptionObject
	 */
	public void setExceptionObject(Exception exceptionObject) {
		// setException clears exceptionObject, so it must run before the field is assigned. A null
		// argument leaves no exception state.
		setException(exceptionObject != EMPTY_EXCEPTION_OBJECT);
		this.exceptionObject = exceptionObject;
	}

	/**
	 * Commits, or rolls back when in exception state or when the commit fails.
	 * @param warningInterval time in milliseconds that will trigger a warning when a transaction lasts longer than this time
	 */
	public void commitOrRollback(long warningInterval) {
		// The object is reported once and cleared, but the exception flag stays set, so the
		// rollback below still happens.
		if(exceptionObject != EMPTY_EXCEPTION_OBJECT) {
			ErrorHandle.reportError("commitOrRollBack", exceptionObject);
			exceptionObject = EMPTY_EXCEPTION_OBJECT;
		}

		if (!exception) {
			try {
				commit(warningInterval);
				return;
			} catch (Exception e) {
				// keep the transaction marked open so the rollback below does not warn
				inTransaction = true;
				ErrorHandle.reportError("commitOrRollback", e);
			}
		}
		// Reached when the exception flag is set or the commit failed. Failures are reported,
		// never thrown to the caller.
		rollback();
	}

	public void commitOrRollback() {
		commitOrRollback(warningTime);
	}
	
	
	/**
	 * Writes in log file current stack trace
	 */
	public static void logStackTrace() {
		
		// Generate a stack trace
		StackTraceElement[] stackElements = new Throwable().getStackTrace();

		// Expose the stack trace
		final StringBuilder sb = new StringBuilder(1024);
		for(int lcv=0;lcv<stackElements.length;lcv++) {
			sb.append("\t" + stackElements[lcv] + "\r\n");
		}
		
		//and output it to the log
		log.warn("StackTrace:\r\n" + sb.toString());
	}
	

	
	public static void main(String [] args) {
		BasicConfigurator.configure();
		TransactionHolder.logStackTrace();
	}

}
