package com.dorroren.datastore.workers;

import com.dorroren.datastore.exceptions.BlobStoreException;
import com.dorroren.datastore.exceptions.DBStoreException;
import com.dorroren.datastore.factory.DBStoreFactory;
import com.dorroren.datastore.factory.DataStoreLockFactory;
import com.dorroren.datastore.interfaces.DBStore;
import com.dorroren.datastore.model.DataStoreBlobID;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.datastore.model.DataStoreContainer;
import com.dorroren.datastore.model.DataStoreReference;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

/**
 * BackgroundDeletion Model:
 *
 * - Get Candidates from Table
 * - Insert Into Local HashTable
 * - If THRESHOLD Items in Local Hash Table then Start Processing
 * - Otherwise wait for the current delay and ReQuery DB
 *
 * Processing -
 *
 * - For each Candidate with Valid State, acquire Exclusive Lock on the Blob
 * - Query all References of the Blob
 * - If Reference is Large Blob, delete the Reference; remove the Large Blob from Disk only if no Reference remains undeletable
 * - If Reference is Small Blob, delete the Reference and remove the Container and Zip once no other Children remain
 */
public class BackgroundDeletionThread extends Thread {

	/**
	 * Supplies the DB store factory input, the lock factory and the large and small blob stores
	 * used during deletion.
	 */
	private final DataStoreConfiguration config;
	
	/** Maximum Items Held in Memory **/
	private static final long MAX_IN_QUEUE = 10000;
	
	/** Always Delay 60s in SQL Calls if none found **/
	private static final long MIN_DELAY = 1000 * 60;
	/**
	 * Backoff cap: starting from MIN_DELAY and doubling gives 60, 120, 240, 480 and 960 s, and 960
	 * s is 16 minutes.
	 */
	private static final long MAX_DELAY = 1000 * 60 * 16;

	/** Entries must be unused for 30 minutes **/
	private static final long USAGE_AGE = 1000 * 60 * 30;

	/** Constructor **/
	public BackgroundDeletionThread(final DataStoreConfiguration configuration) {
		this.config = configuration;
	}
	
	/** Threshold Default is 25 Entries in Memory **/
	private static final int THRESHOLD = EngineGlobals.getMiscInt("deletion.datastore.threshold", 25);

	/**
	 * When True, Thread is asked to Exit.
	 */
	private volatile boolean stop = false;

	/** Main Thread Lock **/
	private final Object sync = new Object();

	/**
	 * Internal Model of Entries
	 */
	private final HashMap<DataStoreBlobID, DataStoreReference> map = new HashMap<>(1000);

	/** Last Usage Age **/
	private long usage = System.currentTimeMillis();
	
	/** Logger **/
	private final static MNLogger logger = MNLoggerImpl.getMNLogger(BackgroundDeletionThread.class);	

	/**
	 * Main Run Method for BackgroundDeletionThread - Repeatedly collects a selection of candidates and
	 * processes them until interrupted.
	 */
	@Override
	public void run() {
		// An InterruptedException is the normal shutdown path and ends the thread quietly; the
		// terminating line is logged either way.
		try {
			logger.info("BackgroundDeletionThread starting");
			executeWork();
		} catch (InterruptedException e) {
			return;
		} finally {
			logger.info("BackgroundDeletionThread terminating");
		}
	} 

	/** Does the Processing of the Background Job **/
	private void executeWork() throws InterruptedException {

		// Local Processing
		long previouslyProcessed = -1;

		// The loop only ends by an exception, normally the InterruptedException raised on
		// shutdown.
		while (true) {

			// Small Delay to Avoid Spin Cycle
			Thread.sleep(500);

			// Shutdown
			if (!mayRun()) {
				throw new InterruptedException("Going away");
			}

			// Will Block until X are Found to Process...
			Map<DataStoreBlobID, DataStoreReference> current = getSelection(previouslyProcessed);
			// The selection is empty when getSelection was interrupted; the mayRun check below
			// then ends the loop.
			logger.info("Have " + current.size());
			
			// Shutdown
			if (!mayRun()) {
				throw new InterruptedException("Going away");
			}

			// One DB store and transaction per selection; processSet commits after every entry and
			// reopens, so the commit below covers only the work since the last entry.
			DBStore dbStore = null;
			try {
				// Open DB Store and Transaction to Perform Actual Deletion
				dbStore = DBStoreFactory.newInstance(config);
				dbStore.transaction().begin();

				// A. Attempt to Delete this Set of Entries, Transaction Started and left open for further updates
				// B. The processSet may run out of time and needs to throw an InterruptedException when halting...
				previouslyProcessed = processSet(dbStore, current);

				// Commit this Work
				dbStore.transaction().commit();

			} catch (DBStoreException e) {

				// Report Error
				ErrorHandle.reportError("Db", e);

				// Signal Rollback
				if (dbStore != null) {
					// Marks the open transaction for rollback before close in the finally block.
					dbStore.transaction().setException(true);
				}
			} finally {
				// Runs on success, DB failure and interrupt alike, so handled keys leave the local
				// cache and come back only through a later DB query or submit.
				removeEntries(current.keySet());
				if (dbStore != null) {
					dbStore.transaction().close();
				}
				current = null;
			}
		}
	}

	/**
	 * Performs Removal of Items from Local Cache that are Considered
	 */
	private void removeEntries(final Set<DataStoreBlobID> set) {
		// sync guards map against concurrent submit and queryAndSubmit callers.
		synchronized (sync) {
			Iterator<DataStoreBlobID> iter = set.iterator();
			while (iter.hasNext()) {
				map.remove(iter.next());
			}

		}
	}

	/**
	 * Performs Processing of the Background Deletion Queue - Returns Count of
	 * Successfully Deleted Rows from Set
	 */
	private long processSet(final DBStore dbStore, final Map<DataStoreBlobID, DataStoreReference> current)
			throws DBStoreException, InterruptedException {

		// Iteration and Locks
		Iterator<DataStoreBlobID> iter;
		DataStoreBlobID dkey;

		// Deletion Count
		long deleted = 0;

		// Get This for File Locks
		DataStoreLockFactory lockFactory = config.getLockFactory();

		// First Process all Items
		iter = current.keySet().iterator();
		// Each eligible entry gets its own write lock and its own commit, so a later failure
		// cannot roll back entries already committed.
		while (iter.hasNext()) {

			// Lifecycle Lock
			if (!mayRun()) {
				throw new InterruptedException("Ending");
			}

			// Simple In Loop Lock
			Lock lock = null;

			// Get Next DataStoreBlobID and the respective Reference
			dkey = (DataStoreBlobID) iter.next();
			try {

				// First make sure Reference (our original object) is still in Deletion State
				if (validDeletion(current.get(dkey))) {
					// The lock is taken only after the cached reference still passes
					// validDeletion; lockInterruptibly lets a shutdown interrupt end the wait.
					lock = lockFactory.getFileLock(dkey.getId()).writeLock();
					lock.lockInterruptibly();

					// Debug Logging
					logger.debug("Consider " + dkey + " for deletion...");

					// Commit per entry, then begin again so the transaction stays usable for the
					// next entry and for the final commit in executeWork.
					deleted += processEntry(dkey, dbStore);


					// Commit this run
					dbStore.transaction().commit();

					// Re-Open so that the Transaction is still associated!
					dbStore.transaction().begin();

				}

			} finally {
				if (lock != null) {
					// Releases both the lock and the factory's file lock entry for the same id.
					lock.unlock();
					lockFactory.releaseFilelock(dkey.getId());
				}
			}
		}

		// Return the Results...
		return deleted;
	}

	/**
	 * Process Entry by DataStoreBlobID after Group of References Extracted from
	 * DBStoreTable
	 * 
	 * @throws InterruptedException when Shutdown or Interrupt from Lifecycle
	 */
	private long processEntry(	final DataStoreBlobID dataStoreBlobID, 
						 	  	final DBStore dbStore) throws DBStoreException, InterruptedException {

		// Iteration Object
		Iterator<DataStoreReference> iter;

		// Debug Entry by Entry
		DataStoreReference dataStoreReference;

		// Processing Objects
		DataStoreReference largeBlobRef = null;
		DataStoreContainer container;

		// Check for Deletion and Removal.
		boolean largeBlobDeletionBlocked = false;
		long deleted = 0;

		// Grab Entries for this DataStoreBlobID
		List<DataStoreReference> lst = dbStore.getAllReferences(dataStoreBlobID, true);

		// Debug Logging
		if (logger.isTraceEnabled()) {
			logger.trace(dataStoreBlobID + " has " + lst.size() + " entries... ");
		}
		
		// Lifecycle
		if (!mayRun()) {
			throw new InterruptedException("bye");
		}

		// Nothing to Do without Entries
		if (lst.isEmpty()) {
			return deleted;
		}

		// Set or Unset Deletion Failure and DataStoreReference for Large Blob
		iter = lst.iterator();
		// Large blob references that are eligible are deleted as they are met; any ineligible one
		// only blocks removal of the file from disk, not the deletes already made.
		while (iter.hasNext()) {

			// Grab Reference
			dataStoreReference = (DataStoreReference) iter.next();
			container = dataStoreReference.getContainer();

			// No Container - Skip this Record
			if (container == null) {
				// References without a container have neither a large nor a small blob to handle.
				continue;
			}

			// Delete Large Blob Reference (container type 0)
			if (container.getContainerType() == 0) {

				// We have to pre-screen an entire set to make sure that ALL Children are ready
				// to be deleted!
				if (!validDeletion(dataStoreReference)) {
					largeBlobDeletionBlocked = true;
				} else {
					largeBlobRef = dataStoreReference;
					if (logger.isTraceEnabled()) {
						logger.trace("Delete DB Reference (large blob) for " + dataStoreReference.getId() + " "
								+ dataStoreReference.getHash());
					}
					
					// Potential Failure Condition -
					dbStore.deleteReference(dataStoreReference);
					deleted++;
				}
			}

			// Delete Small Blob (container type 1) and Potentially the Whole Small Blob Container
			if (container.getContainerType() == 1) {
				deleted += smallBlob(dbStore, dataStoreReference, container);
			}
		}

		// Remove the Large Blob from Disk and Reference
		if ((largeBlobDeletionBlocked == false && largeBlobRef != null)) {
			// Runs only if every large blob reference was eligible; a disk failure is reported and
			// not rethrown, so the DB deletes still commit.
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Removing blob from large blob store with hash of " + largeBlobRef.getHash());
				}

				config.getLargeBlob().removeBlobFromDisk(largeBlobRef, largeBlobRef.getContainer());
			} catch (BlobStoreException e) {
				ErrorHandle.reportError("DeletingFromDisk", e);
			}
		}
		return deleted;
	}

	/**
	 * Processing of a Small Blob Reference
	 * @return Count of Deleted References
	 */
	private long smallBlob(	final DBStore dbStore, 
						final DataStoreReference dataStoreReference, 
						final DataStoreContainer container) throws DBStoreException {

		// Objects
		boolean deleteContainer;
		Set<DataStoreReference> containerChildren;

		// Count
		long deleted = 0;

		// Set SmallBlob Deletion Failure based on either Valid References or States in Relation to Current Container.
		if (validDeletion(dataStoreReference)) {

			// First Step is to Verify that we are the only Remaining Document in Zip
			containerChildren = container.getDocuments();
			// A null or empty document set means the container is deleted directly, and this
			// reference is not counted.
			deleteContainer = (containerChildren == null || containerChildren.isEmpty()) ? true : false;

			logger.trace("deleteContainer: " + deleteContainer);
			
			// Loop through remaining Children to make sure ALL of our Children are ready
			if ((deleteContainer == false) && containerChildren != null) {
				boolean hasRemainingSmallBlob = false;
				boolean deletedOne = false;
				Iterator<DataStoreReference> iter = containerChildren.iterator();
				while (iter.hasNext()) {
					DataStoreReference ref = (DataStoreReference) iter.next();
					// Only the child matching this reference is deleted here; other eligible
					// children are counted as remaining until their own reference is processed.
					if (validDeletion(ref) && ref.getId() == dataStoreReference.getId()) {

						// Deleting One Below
						deletedOne = true;
						deleted++;
						
						// Potential Failure Condition 
						dbStore.deleteReference(dataStoreReference);
						
						// Removal from Container After Delete
						iter.remove();
						continue;
					}
					hasRemainingSmallBlob = true;
				}

				// Verification of All Small BLOBS Removed...
				deleteContainer = (hasRemainingSmallBlob == false && deletedOne) ? true : false;

				logger.trace("deleteContainer2: " + deleteContainer);
				
			}

			// If this is the last Small Blob -- Remove the Whole Container Including Zip
			if (deleteContainer == true) {

				// Delete Container and All Children (Should Be One)...
				logger.debug("Delete container and children (small blob) " + container);

				// DB rows first, then the zip on disk; a disk failure is reported and not
				// rethrown.
				dbStore.deleteContainerAndReferences(container);
				
				try {
					logger.debug("Delete zip container");
					config.getSmallBlob().removeBlobFromDisk(dataStoreReference, container);
				} catch (BlobStoreException e) {
					ErrorHandle.reportError("DeletingFromDisk", e);
				}
			}
		}
		
		// Returned Count
		return deleted;
	}

	/**
	 * Determine if the Item is Valid to Delete (state 1 and unused since the usage cutoff)
	 */
	private boolean validDeletion(final DataStoreReference dataStoreReference) {
		// Eligible only in state 1 with usage strictly before the cutoff; at 12:00 the cutoff is
		// 11:30.
		return (dataStoreReference.getState() == 1
				&& (dataStoreReference.getUsage() < usage)) ? true : false;
	}

	/**
	 * Copy Entries From HashMap to Strong Ref
	 */
	private Map<DataStoreBlobID, DataStoreReference> copyEntries(final int count) {
		// Copies every cached entry so processing runs outside sync while submit keeps changing
		// map.
		long processedCount = 0;
		final Set<Map.Entry<DataStoreBlobID, DataStoreReference>> set = map.entrySet();
		final Iterator<Map.Entry<DataStoreBlobID, DataStoreReference>> iter = set.iterator();
		Map.Entry<DataStoreBlobID, DataStoreReference> entry;
		Map<DataStoreBlobID, DataStoreReference> copy = new HashMap<>();
		while (iter.hasNext()) {
			entry = iter.next();
			copy.put((DataStoreBlobID) entry.getKey(), (DataStoreReference) entry.getValue());
			processedCount++;
		}
		return copy;
	}

	/** Call the Shutdown Hook **/
	@Override
	public void interrupt() {
		// stop is set before interrupting, so mayRun still sees the request if a catch clears the
		// interrupt flag.
		stop = true;
		super.interrupt();
	}

	/**
	 * Continue to Run
	 */
	protected boolean mayRun() {
		return (Thread.currentThread().isInterrupted() || stop) ? false : true;
	}

	/**
	 * Query the Configuration Database for Deletion Candidates and submit them
	 * to the Local Cache
	 */
	public void queryAndSubmit(final long cutoff) {

		// Open DB Store and Transaction Support
		DBStore dbStore = null;

		// Loads up to 1000 candidates unused since cutoff; nothing is committed, the transaction
		// is only closed.
		try {
			dbStore = DBStoreFactory.newInstance(config);
			
			// Get Set of Entries to Process
			List<DataStoreReference> list = dbStore.getRelevantCandidatesForDeletion(1000,  cutoff);
			// Reentrant when called from getSelection, which already holds sync.
			synchronized (sync) {
				Iterator<DataStoreReference> iter = list.iterator();
				DataStoreReference dataStoreReference;
				while (iter.hasNext()) {
					dataStoreReference = (DataStoreReference) iter.next();
					submit(getIDFromReference(dataStoreReference), dataStoreReference);
				}
			}
		} catch (DBStoreException e) {

			// Report Error
			ErrorHandle.reportError("queryAndSubmit", e);

			// Signal Rollback
			if (dbStore != null) {
				dbStore.transaction().setException(true);
			}
		} finally {
			if (dbStore != null) {
				dbStore.transaction().close();
			}
		}
	}

	/**
	 * Standard Method for Computing DataStoreBlobID from DataStoreReference
	 */
	private DataStoreBlobID getIDFromReference(DataStoreReference dataStoreReference) {
		// Keyed by hash, so references sharing a hash collapse into one cache entry and the last
		// one wins.
		return new DataStoreBlobID(dataStoreReference.getHash());
	}

	/**
	 * Module Interaction - Submit Item for Deletion
	 */
	public void submit(final DataStoreBlobID id, final DataStoreReference reference) {
		synchronized (sync) {
			// We will Flood the System if We Do things wrong
			if (map.size() < MAX_IN_QUEUE) {
				map.put(id, reference);

				// Notify Waiting Selection - This Should Stop the Delay if Delay
				if (map.size() >= THRESHOLD) {
					// Wakes getSelection from its wait so it can return a batch at once.
					sync.notifyAll();
				}
			}
		}
	}


	/**
	 * Cycles and Returns when there are enough to Process...
	 */
	private Map<DataStoreBlobID, DataStoreReference> getSelection(long previouslyProcessed) {

		// Objects
		long delay = MIN_DELAY;
		// Zero makes the first query happen after the first wait.
		long lastSQL = 0;
		long processed = previouslyProcessed;
		long currentSize;
		long newSize;
		
		// Flag IN Loop for First Iteration
		boolean firstInLoop = true;
		
		// Run until Shutdown or Something above
		while (true) {
			synchronized (sync) {
			
				// Nothing Processed Last Round - Back Off and Clear the Local Cache
				if (processed == 0) {
					// The last batch deleted nothing: drop the cache and wait 120 s; resetting to
					// -1 applies this only once.
					delay = MIN_DELAY * 2;
					map.clear();
					processed = -1;
				} else if (firstInLoop == true) {
					// After a batch that deleted something, or at start, the first wait is only
					// 500 ms.
					delay = 500;
				}
				
				// No Longer First Only Iteration
				firstInLoop = false;
				
				// Needs to be Set
				usage = System.currentTimeMillis() - USAGE_AGE;
				if (map.size() >= THRESHOLD) {
					return copyEntries(THRESHOLD);
				} else {

					// Not Enough Entries -- Wait for the Delay or a Notification
					try {
						// wait releases sync so submit and notifyAll can run meanwhile.
						sync.wait(delay);
					} catch (InterruptedException e) {
						// Marks stop and restores the interrupt flag; the caller's mayRun check
						// then ends the loop.
						stop = true;
						Thread.currentThread().interrupt();
						return new HashMap<>();						
					}
					
					// Reset Usage After Each Wait
					usage = System.currentTimeMillis() - USAGE_AGE;
					
					// Query the Database
					currentSize = map.size();
					// Queries only when still under THRESHOLD and at least delay ms have passed
					// since the last query; the query result replaces the cache.
					if (map.size() < THRESHOLD && ((System.currentTimeMillis() - lastSQL) >= delay)) {
						map.clear();
						queryAndSubmit(usage);
						lastSQL = System.currentTimeMillis();
						newSize = map.size();
						if (newSize == currentSize) {
							// No new entries: double the delay up to MAX_DELAY, for example 500 ms
							// to 1 s, or 960 s to 960 s.
							delay = Math.min(delay * 2, MAX_DELAY);
							processed = -1;
						} else {
							delay = MIN_DELAY;
						}
					}
				}
			}
		}
	}
}
