/*
 * Declares a task service that is started, takes blob ids with their data store references through
 * submitToQueue, and is closed when finished.
 */
package com.dorroren.datastore.interfaces;

import com.dorroren.datastore.model.DataStoreBlobID;
import com.dorroren.datastore.model.DataStoreReference;

import java.io.Closeable;
import java.io.IOException;

/**
 * Extending Closeable lets callers shut an implementation down in a try-with-resources block.
 */
public interface DataStoreTaskManager extends Closeable {

    public void start();

    /**
     * 
     * @param id
     * @param reference
     */
    public void submitToQueue(DataStoreBlobID id, DataStoreReference reference);

    public void close() throws IOException;

}
