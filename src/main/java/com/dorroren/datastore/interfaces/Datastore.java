package com.dorroren.datastore.interfaces;

import com.dorroren.datastore.exceptions.DataStoreException;
import com.dorroren.datastore.model.DataStoreBlobID;
import com.pelvidex.archive.ASDoc;

import java.io.InputStream;

/**
 * Public face of the store, keyed by DataStoreBlobID. exists checks the DB reference first and
 * then the blob store, and throws rather than returning false when the DB holds a reference the
 * blob store lacks. DataStoreConfiguration.getDataStore hands out a new implementation on each
 * call.
 */
public interface Datastore {

    /**
     * Add an inputstream to the DataStore
     * 
     * @param is
     * @param blobid
     * @param doc
     * @return
     */
    public long add(InputStream is, DataStoreBlobID blobid, ASDoc doc) throws DataStoreException;

    /**
     * Get the inputstream from the DataStore
     * 
     * @param blobid
     * @return
     */
    public InputStream get(DataStoreBlobID blobid) throws DataStoreException;

    /**
     * Delete inputstream from the DataStore
     * 
     * @param blobid
     * @return
     */
    public int delete(DataStoreBlobID blobid) throws DataStoreException;

    /**
     * Get ASDoc data for this ID
     * 
     * @param blobid
     * @return
     */
    public ASDoc info(DataStoreBlobID blobid) throws DataStoreException;

    /**
     * Check if blob exists in the data store. Checks DB and then Blob store to ensure is valid
     * 
     * @param blobid
     * @return true or false if reference in DB exists and the reference is found in the blob store
     * @throws DataStoreException
     *             if the reference is found in the DB but not found in the blob store
     */
    public boolean exists(DataStoreBlobID blobid) throws DataStoreException;

}
