/*
 * Runs one Hibernate session per transaction, bound to the calling thread through Spring's
 * TransactionSynchronizationManager and keyed by the session factory. begin opens a session,
 * starts its transaction, binds it and turns on synchronization. commit or rollback must then be
 * called on the same thread. Both close the session, unbind it and clear synchronization even when
 * the commit or rollback itself fails.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.interfaces.DbTransactionManager;
import com.dorroren.utils.ErrorHandle;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class HibernateTransactionManager implements DbTransactionManager
{
	private SessionFactory sessionFactory;
	private static final Logger log = Logger.getLogger(HibernateTransactionManager.class);
	@Override
	public void begin() throws RetainConfigDataAccessException 
	{
        try 
		{
		    // A session that is still bound while synchronization is active means an earlier
		    // transaction on this thread never ended. It is rolled back and reported before a new
		    // one opens, because binding a second resource under the same key would fail.
		    if (TransactionSynchronizationManager.hasResource(getSessionFactory()) 
                    && TransactionSynchronizationManager.isSynchronizationActive())
            {
		        //check for something left over from previous transaction
                log.warn("Bound Resource must be rolled back");
                TransactionHolder.logStackTrace();
                
                rollback();
                ErrorHandle.reportError("TransactionManager.begin",
                        "Found bound resource for session factory for thread id "+Thread.currentThread().getId());
            }
		    Session sess = getSessionFactory().openSession();
			sess.beginTransaction();
			TransactionSynchronizationManager.bindResource(getSessionFactory(),new SessionHolder(sess));
			TransactionSynchronizationManager.initSynchronization();
        } 
		catch (Exception e) 
        {
        	log.error("beginTransaction",e);
        	// Any failure here, including one from the leftover rollback, reaches callers as this
        	// one exception type.
        	throw new RetainConfigDataAccessException("Unable to begin transaction. Catching and rethrowing execption.", e);
        }
		
	}

	@Override
    public void commit() throws RetainConfigDataAccessException
    {
        Session sess = getSessionFactory().getCurrentSession();
        try 
        {
            sess.getTransaction().commit();
        } 
		catch (Exception e) 
        {
        	log.error("Commit Transaction",e);
        	throw new RetainConfigDataAccessException("Unable to commit transaction. Catching and rethrowing execption.", e);
        }
        finally
        {
        	// Because cleanup runs in finally, a failed commit still releases the thread binding
        	// and the next begin starts clean; the transaction is not rolled back here.
        	closeSession(sess);
    		TransactionSynchronizationManager.unbindResource(getSessionFactory());
    		TransactionSynchronizationManager.clearSynchronization();
        }
    }
	private void closeSession(Session sess) 
	{
		try {
			if (sess != null && sess.isOpen()) 
			{
				sess.close();
			}
		} 
		catch (Exception e) 
		{
		    log.error("CloseAfterRollBack",e);
		}
		
	}

	@Override
	public void rollback() 
	{
	    Session sess = getSessionFactory().getCurrentSession();
	    try
		{
			sess.getTransaction().rollback();
		}
		catch (Exception e) 
		{
			// Rollback errors are only logged, so the session is still closed and unbound below.
			log.error(e);
        }
		finally
		{
			try
			{
				if (sess != null && sess.isOpen()) 
				{
					sess.close();
				}
			} 
			catch (Exception ignore) {}

			TransactionSynchronizationManager.unbindResource(getSessionFactory());
			TransactionSynchronizationManager.clearSynchronization();
		}

	}
	public SessionFactory getSessionFactory() 
	{
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sFactory) 
	{
		sessionFactory = sFactory;
	}
}
