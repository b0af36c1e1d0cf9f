package com.dorroren.datastore.interfaces;

import com.dorroren.datastore.exceptions.DBStoreException;

import org.hibernate.Session;

/**
 * Wraps one Hibernate session and its transaction. setException(true) marks the work so that
 * commitOrRollback rolls back instead of committing.
 */
public interface ISessionHolder {

    /**
     * Begin a transaction
     * 
     * @throws DBStoreException
     */
    public void begin() throws DBStoreException;

    /**
     * This should be called persisting etc
     * 
     * @throws DBStoreException
     */
    public void commit() throws DBStoreException;

    /**
     * Flush pending changes to the database
     * 
     * @throws DBStoreException
     */
    public void flush() throws DBStoreException;

    /**
     * Commit, or roll back if an exception was set, keeping the session open
     */
    public void commitOrRollback();

    /**
     * After Closing the close() method should be called
     */
    public void close();

    /**
     * Set an exception
     * 
     * @param error
     */
    public void setException(boolean error);

    /**
     * @return the session this holder wraps
     */
    public Session getSession();

}
