package com.dorroren.datastore.interfaces;

import com.dorroren.datastore.exceptions.BlobStoreException;
import com.dorroren.datastore.model.DataStoreContainer;
import com.dorroren.datastore.model.DataStoreReference;
import com.pelvidex.archive.ASDoc;

import java.io.InputStream;

/**
 * Stores blob bytes together with their ASDoc. Every call names a blob by its reference and the
 * container holding it, and failures surface as BlobStoreException.
 * DataStoreConfiguration.selectStore picks the implementation per container: type 1 goes to the
 * small blob store and any other type to the large one. A stream from a compressed blob can't be
 * jumped through, so use getFullInputStreamFromBlob when that is needed.
 */
public interface BlobStore {

    /**
     * Remove a blob from a container
     * 
     * @param reference
     * @param container
     * @return
     * @throws BlobStoreException
     */
    public boolean removeBlobFromDisk(DataStoreReference reference, DataStoreContainer container) throws BlobStoreException;

    /**
     * Get a InputStream from the blob. If it is compressed then you cant jump around
     * 
     * @param reference
     * @param container
     * @param retry
     * @return
     * @throws BlobStoreException
     */
    public InputStream getInputStreamFromBlob(DataStoreReference reference, DataStoreContainer container, boolean retry)
            throws BlobStoreException;

    /**
     * Get the ASDoc stored with the blob
     * 
     * @param reference
     * @param container
     * @return
     * @throws BlobStoreException
     */
    public ASDoc getASDocFromBlob(DataStoreReference reference, DataStoreContainer container) throws BlobStoreException;

    /**
     * Some blobs are compressed so can't jumped through the stream. If we need to find then uncompressed we can try and get reference
     * 
     * @param reference
     * @param container
     * @return
     * @throws BlobStoreException
     */
    public InputStream getFullInputStreamFromBlob(DataStoreReference reference, DataStoreContainer container) throws BlobStoreException;

    /**
     * Put a blob to a container
     * 
     * @param data
     * @param doc
     * @param reference
     * @param container
     * @throws BlobStoreException
     */
    public void store(InputStream data, ASDoc doc, DataStoreReference reference, DataStoreContainer container) throws BlobStoreException;

    /**
     * Does a blob exist in this store
     * 
     * @param reference
     * @param container
     * @return
     * @throws BlobStoreException
     */
    public boolean exists(DataStoreReference reference, DataStoreContainer container) throws BlobStoreException;

}
