package com.dorroren.datastore.interfaces;

import com.dorroren.datastore.exceptions.DBStoreException;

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
     * After Closing the close() method should be called
     */
    public void close();

    /**
     * Set an exception
     * 
     * @param error
     */
    public void setException(boolean error);

}
