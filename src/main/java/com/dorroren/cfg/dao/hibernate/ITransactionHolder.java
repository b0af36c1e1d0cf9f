package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;

/**
 * Per-thread transaction lifecycle. commitOrRollback commits unless a failure was recorded through
 * setException or setExceptionObject, in which case it rolls back.
 */
public interface ITransactionHolder 
{
    
	/**
	 * Begin transaction 
	 * Creates session binds it to the thread.
	 * @throws RetainConfigDataAccessException when starting transaction fails  
	 * 
	 */
	public void begin() throws RetainConfigDataAccessException;
  	
    /**
     * Commits transaction
     * @param timeOutInMils commit time out
     * @throws RetainConfigDataAccessException if fails
     */
    public void commit(final long timeOutInMils) throws RetainConfigDataAccessException;

    /**
     * Commits transaction 
     * @throws RetainConfigDataAccessException if fails to commit
     */
    public void commit() throws RetainConfigDataAccessException;
    
    /**
     * Rolls back transaction
     */
    public void rollback();

    /**
     * method to set the exceptionOccurred 
     * @param obj
     * 
     */
    public void setException(boolean obj);
    
    /**
	 * @param exceptionObject The exceptionObject to set.
	 */
	public void setExceptionObject(Exception exceptionObject);
    
    /**
     * Commits or rollback transaction based on the existance of exception
     * 
     * @param timeOutInMils
     * @throws RetainConfigDataAccessException
     */
    public void commitOrRollback(long timeOutInMils)
            throws RetainConfigDataAccessException;
    
    /**
     * Commits or rollback transaction with the default commit time out.
     */
    public void commitOrRollback();

}
