/*
 * Stores and looks up blob references by content hash through one Hibernate session, which
 * transaction() hands out. Every method gets a DAO with
 * MessageStore.getInstance().dataStore(session), reads or changes DataStoreReference and
 * DataStoreContainer rows, and saves them. Nothing here begins or commits, so callers bracket
 * calls with the holder's begin and commit or with commitOrRollback and close. State 0 marks a
 * live reference and state 1 a deleted one. Most methods wrap a RuntimeException in
 * DBStoreException, and several also set the holder's exception flag, which the holder later
 * passes to closeHibernate.
 */
package com.dorroren.datastore.impl.hib;

import com.dorroren.datastore.exceptions.DBStoreException;
import com.dorroren.datastore.impl.DataStoreImpl;
import com.dorroren.datastore.interfaces.DBStore;
import com.dorroren.datastore.interfaces.ISessionHolder;
import com.dorroren.datastore.model.DataStoreBlobID;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.datastore.model.DataStoreContainer;
import com.dorroren.datastore.model.DataStoreReference;
import com.dorroren.datastore.model.DataStoreReferenceHolder;
import com.dorroren.message.dao.DataStoreDao;
import com.dorroren.message.dao.MessageStore;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HibernateDBStore implements DBStore {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(HibernateDBStore.class);

	private final DataStoreConfiguration config;
	
	/**
	 * Created in the constructor, so each HibernateDBStore opens its own session from the
	 * configuration's session factory.
	 */
	private final HibernateSessionHolder transaction;
	
	public HibernateDBStore(DataStoreConfiguration config) {
		this.config = config;
		this.transaction = new HibernateSessionHolder(config);
	}
	
	/**
	 * Gets an existing reference for the given hash, or creates a new one when none exists.
	 * 
	 * If the instance exists and the blob is not virtual, the best matching existing reference is reused.
	 * 
	 */
	public DataStoreReferenceHolder getOrCreateNewReference(DataStoreBlobID id, String hash, int compressedSize,
			boolean instanceExists, boolean blobIsVirtual) throws DBStoreException {
		
		// The reuse path runs only for a non-virtual blob whose instance already exists; the other
		// three flag combinations go through the lookup-or-create path.
		if (blobIsVirtual == false && instanceExists) {
			return complexStandardGetOrCreateReference(id, hash, compressedSize);
		}
		else {
			return standardGetOrCreateReference(id, hash, compressedSize);
		}
	}

	private DataStoreReferenceHolder complexStandardGetOrCreateReference(DataStoreBlobID id, String hash, int compressedSize)
			throws DBStoreException {
		// Pick the best reference with this hash, preferring non deleted ones
		
		try {
			if (DataStoreImpl.DEBUG) log.info("complexStandardGetOrCreateReference " + id + " " + hash + " " + compressedSize);
			List<DataStoreReference> referenceList = MessageStore
					.getInstance().dataStore(transaction.getSession()).getReferencesByHash(hash);
					
			// On this path a null or empty list returns null rather than creating a reference, so
			// callers must handle a null holder.
			if ( referenceList == null || referenceList.isEmpty())
			{
				// No reference for this hash; treat it as a non existing reference.
				//
				return null;
			}
			
			// After sorting, index 0 is a state-0 reference if one exists; among equal states a
			// type-1 container wins, then the lowest id.
			Collections.sort(referenceList, COMPARATOR);
			DataStoreReference reference = referenceList.get(0);
			
			// A reused deleted reference is revived to state 0, usage is refreshed either way, and
			// the holder is marked as not new.
			if (reference.getState() == 1) reference.setState(0);
			reference.setUsage(System.currentTimeMillis());
			transaction.getSession().save(reference);
			DataStoreReferenceHolder holder = new DataStoreReferenceHolder(reference, false);
			
			return holder;
		}
		catch (RuntimeException e) {
			transaction.setException(true);
			throw new DBStoreException(e);
		}		
	}

	private DataStoreReferenceHolder standardGetOrCreateReference(DataStoreBlobID id, String hash, int compressedSize)
			throws DBStoreException {

		// here, we get the FIRST reference we find that is not deleted.
		
		try {
			if (DataStoreImpl.DEBUG) log.info("standardGetOrCreateReference " + id + " " + hash + " " + compressedSize);
			
			boolean newObject = false;
			DataStoreReference reference = MessageStore
				.getInstance().dataStore(transaction.getSession()).getFirstNonDeletedReferenceByHash(hash);
						
			// Creation happens only when no non-deleted reference exists; a deleted one with the
			// same hash is ignored here, unlike on the reuse path.
			if (reference == null)
			{
				// No non deleted reference exists, so create a new one
				
				newObject = true;
				reference = new DataStoreReference();
				reference.setDate( System.currentTimeMillis());
				reference.setHash( hash );
				reference.setSze( compressedSize);
				// New references go into the large blob container and start active.
				//
				reference.setContainer( config.getLargeBlobContainer());
				reference.setState( 0);
							
			}
			
			// Found and new references both get a fresh usage time and are saved; newObject
			// records whether this call created the row.
			reference.setUsage(System.currentTimeMillis());
			transaction.getSession().save(reference);
			DataStoreReferenceHolder holder = new DataStoreReferenceHolder(reference, newObject);
			return holder;
		}
		catch (RuntimeException e) {
			transaction.setException(true);
			throw new DBStoreException(e);
		}
	}

	/**
	 * Gets the first reference with the given id, optionally including deleted ones,
	 * and updates its usage time if requested.
	 * 
	 */
	public DataStoreReference getReference(DataStoreBlobID id, boolean includeDeletedReferences, boolean updateTimestamp)
			throws DBStoreException {

		try {
			DataStoreDao dd = MessageStore.getInstance().dataStore(transaction.getSession());
			// The blob id's string serves as the hash key, and includeDeletedReferences picks
			// between the any-state and the non-deleted lookup.
			DataStoreReference reference = includeDeletedReferences ?  
					dd.getFirstReferenceByHash(id.getId()) 	: dd.getFirstNonDeletedReferenceByHash(id.getId());
					
			// Usage is written and saved only when a reference was found and the caller asked for
			// it, so plain reads save nothing.
			if (reference != null && updateTimestamp) {
				reference.setUsage(System.currentTimeMillis());
				transaction.getSession().save(reference);
			}
	
			return reference;
		}
		catch (RuntimeException e) {
			transaction.setException(true);
			throw new DBStoreException(e);
		}
	}

	/**
	 * Marks all references of the given blob as deleted and increments the
	 * deleted count of each container whose type is not 0.
	 */
	public List<DataStoreReference> getReferencesandMoveToDeletedState(DataStoreBlobID id, boolean includeDeletedItems)
			throws DBStoreException {
		
		try {
			List<DataStoreReference> reference = getAllReferences(id, includeDeletedItems);
			
			// A null result becomes an empty, mutable list, so callers can iterate without a null
			// check.
			if (reference == null) {
				
				return new ArrayList<DataStoreReference>();
			}
			
			for (DataStoreReference dataStoreReference : reference) {
								
				// Each reference is set to state 1 and saved, including one already in state 1
				// when deleted items are included.
				dataStoreReference.setState( 1);
				transaction.getSession().save(dataStoreReference);
				
				DataStoreContainer container = dataStoreReference.getContainer();
				// Only containers whose type is not 0 get their deleted count raised, once per
				// reference: two references in one type-1 container add 2.
				if (container != null && container.getContainerType() != 0) {
					MessageStore
							.getInstance()
							.dataStore(transaction.getSession())
							.incrementContainerDeletedCount(container.getId());
				}
			}
	
			return reference;
		}
		catch (RuntimeException e) {
			transaction.setException(true);
			throw new DBStoreException(e);
		}
	}

	/**
	 * Builds a container with zero deleted entries and the given file count. The save runs outside
	 * any try block, so a RuntimeException reaches the caller unwrapped and the exception flag is
	 * left unchanged.
	 */
	public DataStoreContainer createContainer( String path, int type, long count) throws DBStoreException {
				
		DataStoreContainer container = new DataStoreContainer();
		container.setPath( path);
		container.setContainerType( type );
		container.setDeletedCount( 0L );
		container.setFileCount( count );
		
		transaction.getSession().save( container);		
		return container;
	}

	public ISessionHolder transaction() {
		return transaction;
	}

	public List<DataStoreReference> getRelevantCandidatesForCompression(int maximum) throws DBStoreException {
		
		try {
			// Passes the configured size threshold and the caller's limit to the DAO. On failure,
			// this method and each method below it through getRelevantCandidatesForDeletion throw
			// without setting the exception flag.
			return MessageStore.getInstance().dataStore(transaction.getSession()).getRelevantCandidatesForCompression(
					config.getSizeThreshold(), maximum);
		}
		catch (RuntimeException e) {
			throw new DBStoreException(e);
		}
	}

	public DataStoreReference getRelevantCandidatesForCompression(long id) throws DBStoreException {

		try {
			
			DataStoreReference reference = (DataStoreReference) transaction.getSession().get(
					DataStoreReference.class, id);
			// Loads by primary key. The checks below return null for a missing row, a state-1 row,
			// a size above the threshold, or a type-1 container. Example: with threshold 1000, a
			// state-0 reference of size 1500 returns null, while one of size 1000 passes the size
			// check.
			if ( reference == null) return reference;
			
			if (reference.getState() == 1) return null;
			
			if (reference.getSze() > config.getSizeThreshold()) return null;
	
			if (reference.getContainer().getContainerType() == 1) return null;
	
			return reference;
		}
		catch (RuntimeException e) {
			throw new DBStoreException(e);
		}
	}

	public Set<DataStoreReference> newSet(Collection<DataStoreReference> collection, DataStoreContainer container) throws DBStoreException {
		// Returns a new copy for each input reference, moved into the given container as a state-0
		// row with fresh usage; this method sets nothing on the originals.
		Set<DataStoreReference> n = new HashSet<DataStoreReference>();
		
		try {	
			for (DataStoreReference dataStoreReference : collection) {
				DataStoreReference c = new DataStoreReference(dataStoreReference);
				c.setState(0);
				c.setContainer(container);
				c.setUsage(System.currentTimeMillis());
				// Saves through the holder's package-visible session field, the same session that
				// getSession() returns.
				transaction.session.save(c);
												
				n.add(c);
			}
			return n;
		}
		catch (RuntimeException e) {
			throw new DBStoreException(e);
		}
	}

	public void deletedState(Collection<DataStoreReference> collection) throws DBStoreException {
		try {

			for (DataStoreReference dataStoreReference : collection) {
				// Only sets state 1 and saves; unlike getReferencesandMoveToDeletedState, it
				// leaves container deleted counts alone.
				dataStoreReference.setState(1);
				transaction.getSession().save(dataStoreReference);
			}
		}
		catch (RuntimeException e) {
			throw new DBStoreException(e);
		}
	}

	public void deleteContainerAndReferences(DataStoreContainer container) throws DBStoreException {

		try {
			Set<DataStoreReference> myReferences = container.getDocuments();
	
			// References are deleted first, and flush sends those deletes to the database before
			// the container row is deleted, because each reference points at its container.
			if (myReferences != null) deleteReferences(myReferences);
	
			transaction.flush();
			
			transaction.getSession().delete( container);
		}
		catch (RuntimeException e) {
			throw new DBStoreException(e);
		}
	}

	public void deleteReferences(Collection<DataStoreReference> references) throws DBStoreException {

		try {
			for (DataStoreReference dataStoreReference : references) {
				transaction.getSession().delete(dataStoreReference);
			}
		}
		catch (RuntimeException e) {
			throw new DBStoreException(e);
		}
	}

	public List<DataStoreReference> getRelevantCandidatesForDeletion(int maximum, long usage) throws DBStoreException {
		
		try {
			return MessageStore.getInstance().dataStore(transaction.getSession()).getRelevantCandidatesForDeletionByUsage(
					usage, maximum);
		}
		catch (RuntimeException e) {
			throw new DBStoreException(e);
		}
	}

	public List<DataStoreReference> getAllReferences(DataStoreBlobID dataStoreBlobID, boolean includeDeletedItems)
			throws DBStoreException {
		
		try {
			return MessageStore.getInstance().dataStore(transaction.getSession()).getAllReferencesByHash(
					dataStoreBlobID.getId(), includeDeletedItems);
		}
		catch (RuntimeException e) {
			transaction.setException(true);
			throw new DBStoreException(e);
		}
	}

	public DataStoreContainer getOrCreateLargeBlobContainer() throws DBStoreException {
		try {
			return MessageStore.getInstance().dataStore(transaction.getSession()).getOrCreateLargeBlobContainer();
		}
		catch (RuntimeException e) {
			transaction.setException(true);
			throw new DBStoreException(e);
		}
	}

	public void deleteReference(DataStoreReference dataStoreReference) throws DBStoreException {
		try {
			transaction.getSession().delete(dataStoreReference);
		}
		catch (RuntimeException e) {
			transaction.setException(true);
			throw new DBStoreException(e);
		}
	}



	/**
	 * A shared comparator with no state, used by the reuse path and by main.
	 */
	private final static MyComparator COMPARATOR = new MyComparator();

	public static class MyComparator implements Comparator<DataStoreReference> {

		@Override
		public int compare(DataStoreReference o1, DataStoreReference o2) {
			// Order is state 0 before any other state, then container type 1 before any other
			// type, then ascending id. Example: o1 (state 1, type 1, id 4) against o2 (state 0,
			// type 0, id 2) returns 1 because o1's state is not 0, so id 2 sorts first.
			if (o1.getState() != o2.getState()) {
				if (o1.getState() == 0) {
					return -1;
				}
				return 1;
			}
			
			// A missing container counts as type 50, so a reference without a container sorts
			// after one in a type-1 container.
			int c1 = o1.getContainer() == null ? 50 : o1.getContainer().getContainerType();
			int c2 = o2.getContainer() == null ? 50 : o2.getContainer().getContainerType(); 
			
			if (c1 != c2) {
				if (c1 == 1) {
					return -1;
				}
				return 1;
			}
			
			// Equal ids return 0; otherwise the smaller id comes first.
			if (o1.getId() != o2.getId()) {
				if (o1.getId() < o2.getId()) {
					return -1;
				}
				return 1;
			}

			return 0;
		}

	}

	
	// Test only
	//
	public static void main(String[] args) {
		// Builds eight references with ids 0 to 7, two for each pairing of state 0 or 1 with
		// container type 0 or 1, and prints them before and after sorting.
		List<DataStoreReference> list = new ArrayList<DataStoreReference>();
		DataStoreReference reference = null;
		
		long id = 0;
		DataStoreContainer container = null;
		container = new DataStoreContainer();
		
		reference = new DataStoreReference();		
		reference.setId(id++);
		reference.setState(1);
		reference.setContainer( container);
		container.setContainerType(0);
		list.add( reference);
		
		container = new DataStoreContainer();		
		reference = new DataStoreReference();
		reference.setId(id++);
		reference.setState(1);
		reference.setContainer(container);
		container.setContainerType(0);
		list.add( reference);

		container = new DataStoreContainer();
		reference = new DataStoreReference();
		reference.setId(id++);
		reference.setState(0);
		reference.setContainer(container);
		container.setContainerType(0);
		list.add( reference);

		container = new DataStoreContainer();
		reference = new DataStoreReference();
		reference.setId(id++);
		reference.setState(0);
		reference.setContainer(container);
		container.setContainerType(0);
		list.add( reference);
		
		container = new DataStoreContainer();
		reference = new DataStoreReference();
		reference.setId(id++);
		reference.setState(1);
		reference.setContainer(container);
		container.setContainerType(1);
		list.add( reference);

		container = new DataStoreContainer();
		reference = new DataStoreReference();
		reference.setId(id++);
		reference.setState(1);
		reference.setContainer(container);
		container.setContainerType(1);
		list.add( reference);

		container = new DataStoreContainer();
		reference = new DataStoreReference();
		reference.setId(id++);
		reference.setState(0);
		reference.setContainer(container);
		container.setContainerType(1);
		list.add( reference);
		
		container = new DataStoreContainer();
		reference = new DataStoreReference();
		reference.setId(id++);
		reference.setState(0);
		reference.setContainer(container);
		container.setContainerType(1);
		list.add( reference);


		
		System.out.println("BEFORE:");
		for (DataStoreReference dataStoreReference : list) {
			System.out.println( dataStoreReference);
		}
		
		// After sorting, the ids come out as 6, 7 (state 0, type 1), then 2, 3 (state 0, type 0),
		// then 4, 5 (state 1, type 1), then 0, 1 (state 1, type 0).
		Collections.sort( list, COMPARATOR);
		
		System.out.println("AFTER:");
		for (DataStoreReference dataStoreReference : list) {			
			System.out.println( dataStoreReference);
		}

		
	}


}
