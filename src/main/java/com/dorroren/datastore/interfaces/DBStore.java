package com.dorroren.datastore.interfaces;

import com.dorroren.datastore.exceptions.DBStoreException;
import com.dorroren.datastore.model.DataStoreBlobID;
import com.dorroren.datastore.model.DataStoreContainer;
import com.dorroren.datastore.model.DataStoreReference;
import com.dorroren.datastore.model.DataStoreReferenceHolder;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * 
 * This interface does not manage the sessions for you, it is up to the user to use the ISessionHolder interface via transaction but this is the only methods allowed to reuse the transaction.
 * 
 *
 */
public interface DBStore {

    /*
     * Get a reference from the DB
     * 
     * @param blobid
     * 
     * @return
     * 
     * @throws DBStoreException
     */
    public DataStoreReference getReference(DataStoreBlobID blobid, boolean lockforwrite, boolean canReturnMarkedForDeletion) throws DBStoreException;

    /**
     * Get a reference but if one cant be found create a new one
     * 
     * @param blobid
     * @param containerName
     * @param containerType
     * @return
     * @throws DBStoreException
     */
    public DataStoreReferenceHolder getOrCreateNewReference(DataStoreBlobID blobid, String containerName, int containerType,
            boolean lockforwrite, boolean canReturnMarkedForDeletion) throws DBStoreException;

    /**
     * Get (all) references for a key, and move to deleted state. We may not always want to return references which are marked for deletion already
     * 
     * @param blobid
     * @return
     * @throws DBStoreException
     */
    public List<DataStoreReference> getReferencesandMoveToDeletedState(DataStoreBlobID blobid, boolean canReturnMarkedForDeletion) throws DBStoreException;

    /**
     * Create a container
     * 
     * @param maxSize
     * @return
     * @throws DBStoreException
     */
    public DataStoreContainer createContainer(String containerType, int size, long maxSize) throws DBStoreException;

    /**
     * Get a transaction
     * 
     * @return
     */
    public ISessionHolder transaction();

    /**
     * 
     * @param limit
     * @return
     */
    public List<DataStoreReference> getRelevantCandidatesForCompression(int limit) throws DBStoreException;

    /**
     * 
     * @param id
     * @return
     */
    public DataStoreReference getRelevantCandidatesForCompression(long id) throws DBStoreException;

    /**
     * Move to deleted state
     * 
     * @param blobids
     * @throws DBStoreException
     */
    public void deletedState(Collection<DataStoreReference> blobids) throws DBStoreException;

    /**
     * Create a new set
     * 
     * @param ids
     * @param container
     * @throws DBStoreException
     */
    public Set<DataStoreReference> newSet(Collection<DataStoreReference> ids, DataStoreContainer container) throws DBStoreException;

    /**
     * Returns old references that need to be deleted
     * 
     * @param limit
     * @return
     */
    public List<DataStoreReference> getRelevantCandidatesForDeletion(int limit, long gracePeriod) throws DBStoreException;

    /**
     * Delete the container.
     * 
     * @param reference
     * @throws DBStoreException
     */
    public void deleteContainerAndReferences(DataStoreContainer reference) throws DBStoreException;

    /**
     * Get all references
     * 
     * @param blobid
     * @return
     * @throws DBStoreException
     */
    public List<DataStoreReference> getAllReferences(DataStoreBlobID blobid, boolean includeDeleted) throws DBStoreException;

    /**
     * Get a large file container which can hold large blobs
     * 
     * @return
     * @throws DBStoreException
     */
    public DataStoreContainer getOrCreateLargeBlobContainer() throws DBStoreException;

    /**
     * Delete a reference from the DB
     * 
     * @param reference
     * @throws DBStoreException
     */
    public void deleteReference(DataStoreReference reference) throws DBStoreException;

}
