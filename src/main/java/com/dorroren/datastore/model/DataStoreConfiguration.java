package com.dorroren.datastore.model;

import com.dorroren.datastore.factory.DataStoreLockFactory;
import com.dorroren.datastore.impl.DataStoreImpl;
import com.dorroren.datastore.interfaces.BlobStore;
import com.dorroren.datastore.interfaces.DataStoreTaskManager;
import com.dorroren.datastore.interfaces.Datastore;

import org.hibernate.SessionFactory;

/**
 * Wires one data store together. The base settings are fixed at construction. The blob stores, the
 * large blob container and the task services are set afterwards. Their getters and setters are
 * synchronized, so a value set on one thread is seen by others.
 */
public class DataStoreConfiguration {

    // The base config
    private final BaseDataStoreConfiguration baseConfig;

    // The small blob
    private BlobStore smallBlob;

    // The large blob
    private BlobStore largeBlob;

    // The large blob container
    private DataStoreContainer largeBlobContainer;

    // The reaper service
    private DataStoreTaskManager reaper;

    // The compression service
    private DataStoreTaskManager compression;

    /**
     * 
     * @return
     */
    public String getSmallBlobArchivePath() {
        return baseConfig.getSmallBlobArchivePath();
    }

    /**
     * 
     * @return
     */
    public SessionFactory getSessionFactory() {
        return baseConfig.getSessionFactory();
    }

    /**
     * Get the threshold where large files are streamed directly to DISK and rather than buffered in memory
     * 
     * @return
     */
    public long getSizeThreshold() {
        return baseConfig.getSizeThreshold();
    }

    /**
     * 
     * @param base
     */
    public DataStoreConfiguration(BaseDataStoreConfiguration base) {
        this.baseConfig = base;
    }

    /**
     * Get the setting of export XML
     * 
     * @return
     */
    public boolean isWriteXML() {
        return baseConfig.isWriteXML();
    }

    /**
     * Get Small Blob
     * 
     * @return
     */
    public synchronized BlobStore getSmallBlob() {
        return smallBlob;
    }

    /**
     * Get Large Blob
     * 
     * @return
     */
    public synchronized BlobStore getLargeBlob() {
        return largeBlob;
    }

    /**
     * Select which blob we should store the file in
     * 
     * @param container
     * @return
     */
    public BlobStore selectStore(DataStoreContainer container) {
        // container type 1 is the small blob store
        if (container.getContainerType() == 1)
        {
            // Any type other than 1, including unknown ones, goes to the large store. The result
            // is null if the matching setter has not run yet.
            return getSmallBlob();
        }
        else
        {
            return getLargeBlob();
        }
    }

    /**
     * Get a lock factory
     * 
     * @return
     */
    public DataStoreLockFactory getLockFactory() {
        return DataStoreLockFactory.getInstance();
    }

    /**
     * Get the container away available to use
     * 
     * @return
     */
    public synchronized DataStoreContainer getLargeBlobContainer() {
        // return a copy that only carries the id
        DataStoreContainer container = new DataStoreContainer();
        // setLargeBlobContainer must have run first, or reading the id fails. Callers get a new
        // object, so changes they make never reach the stored container.
        container.setId(largeBlobContainer.getId());
        return container;
    }

    /**
     * 
     * @return
     */
    public Datastore getDataStore() {
        // Builds a new DataStoreImpl on each call, and all of them share this configuration.
        return new DataStoreImpl(this);
    }

    /**
     * Get a reaper service
     * 
     * @return
     */
    public synchronized DataStoreTaskManager getReaper() {
        return reaper;
    }

    /**
     * Set a reaper service
     * 
     * @param reaper
     */
    public synchronized void setReaper(DataStoreTaskManager reaper) {
        this.reaper = reaper;
    }

    /**
     * Get a compression
     * 
     * @return
     */
    public synchronized DataStoreTaskManager getCompression() {
        return compression;
    }

    /**
     * Set a compression
     * 
     * @param compression
     */
    public synchronized void setCompression(DataStoreTaskManager compression) {
        this.compression = compression;
    }

    /**
     * Set small blob
     * 
     * @param smallBlob
     */
    public synchronized void setSmallBlob(BlobStore smallBlob) {
        this.smallBlob = smallBlob;
    }

    /**
     * Set large blob
     * 
     * @param largeBlob
     */
    public synchronized void setLargeBlob(BlobStore largeBlob) {
        this.largeBlob = largeBlob;
    }

    /**
     * Set large blob container
     * 
     * @param largeBlobContainer
     */
    public synchronized void setLargeBlobContainer(DataStoreContainer largeBlobContainer) {
        this.largeBlobContainer = largeBlobContainer;
    }

}
