/*
 * Stores and fetches blobs by id, keeping references in a database store created per call through
 * DBStoreFactory and content in the blob store that configuration.selectStore picks for a
 * reference's container. Each public operation takes the id's lock from the configured lock
 * factory (write for add and delete, read for get, info and exists) and runs one database
 * transaction under it. In finally it closes the transaction and releases the lock through
 * releaseFilelock. Failures set the transaction's exception flag before it is closed and are
 * rethrown as DataStoreException. get and info release the read lock before touching the blob
 * store.
 */
package com.dorroren.datastore.impl;

import com.dorroren.datastore.exceptions.BlobStoreException;
import com.dorroren.datastore.exceptions.DBStoreException;
import com.dorroren.datastore.exceptions.DataStoreException;
import com.dorroren.datastore.factory.DBStoreFactory;
import com.dorroren.datastore.interfaces.DBStore;
import com.dorroren.datastore.interfaces.Datastore;
import com.dorroren.datastore.model.DataStoreBlobID;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.datastore.model.DataStoreContainer;
import com.dorroren.datastore.model.DataStoreReference;
import com.dorroren.datastore.model.DataStoreReferenceHolder;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.io.output.NullOutputStream;

/**
 * Datastore that keeps blob references in a database store and the blob
 * content in blob stores, guarding every blob id with a read/write lock from
 * the configured lock factory.
 * 
 * @see MemoryDataStore
 * 
 */
public class DataStoreImpl implements Datastore {
	/**
	 * Result codes of delete: DELETE_OK when at least one reference was moved to the deleted
	 * state, DELETE_NODBREF when none existed for the id.
	 */
	public static final int DELETE_NODBREF = 1;
	public static final int DELETE_OK = 0;
	public static final int DELETE_FAILED = 2;

	private static final MNLogger log = MNLoggerImpl
			.getMNLogger(DataStoreImpl.class);

	/**
	 * Read once when the class loads; it turns on the step-by-step info logging in each operation.
	 */
	public static final boolean DEBUG = EngineGlobals
			.getMisc("datastore.debug") ? true : false;

	/**
	 * When false, exists answers from the database reference alone; when true it also asks the
	 * blob store.
	 */
	private final boolean consistentExists;
	/**
	 * configuration holds the lock factory, the blob stores and the size
	 * threshold.
	 */
	public final DataStoreConfiguration configuration;

	/**
	 * Create instance with both flags off.
	 * 
	 * @param configuration
	 *            well known entities (blobs of different stores), a simple
	 *            threshold number, etc.
	 */
	public DataStoreImpl(DataStoreConfiguration configuration) {
		this(configuration, false, false);
	}

	/**
	 * Create instance with more specifier features.
	 * 
	 * @param configuration
	 *            well known entities (blobs of different stores), a simple
	 *            threshold number, etc.
	 * @param locklessGet
	 *            currently unused
	 * @param consistentExist
	 *            whether exists also asks the blob store instead of relying
	 *            on the database reference only
	 */
	public DataStoreImpl(DataStoreConfiguration configuration,
			boolean locklessGet, boolean consistentExist) {
		this.configuration = configuration;
		consistentExists = consistentExist;
	}

	@Override
	public long add(InputStream is, DataStoreBlobID id, ASDoc asDoc)
			throws DataStoreException {
		// Taken before the try so that finally can unlock and release it; the factory's holder
		// count rises here and is lowered by releaseFilelock in finally.
		ReadWriteLock lock = configuration.getLockFactory().getFileLock(
				id.getId());
		DataStoreReference reference = null;
		DataStoreReferenceHolder holder = null;

		DBStore dbStore = DBStoreFactory.newInstance(configuration);
		try {
			if (DEBUG)
				log.info("ADD: Get Lock");
			lock.writeLock().lockInterruptibly();
			if (DEBUG)
				log.info("ADD: Begin Transaction");

			dbStore.transaction().begin();

			Properties meta = asDoc.getMeta();
			boolean instanceExists = false, isNew = false;
			// A negative size skips the reference lookup entirely: reference stays null and isNew
			// stays false, so the stream is drained and add returns -1.
			if (asDoc.getSize() >= 0) {
				// Only the exact string "true" in the instanceExists property sets the flag; a
				// missing property or null meta leaves it false.
				if (meta != null)
					instanceExists = "true".equals(meta
							.getProperty("instanceExists"));

				if (DEBUG)
					log.info("ADD: getOrCreateNewReference instanceExists="
							+ instanceExists);

				holder = dbStore.getOrCreateNewReference(id, asDoc.getHash(),
						asDoc.getCompressedSize(), instanceExists, false);
				// A null holder aborts the add through the catch block, so the transaction is
				// flagged and nothing is written to the blob store.
				if (holder == null)
					throw new DataStoreException(
							"instanceExists=true, but no reference to bind to.");

				reference = holder.getReference();

				isNew = holder.isNewObject();
			}

			// Content is written only for a newly created reference; for an existing reference the
			// blob store is left untouched and the incoming stream is just consumed.
			if (isNew) {
				if (DEBUG)
					log.info("ADD: Store to Large Blob");

				if (reference != null)
					configuration.getLargeBlob().store(is, asDoc, reference,
							reference.getContainer());
			} else {

				if (DEBUG)
					log.info("ADD: ThrowawayBlob");
				throwawayBlob(is);
			}
			if (DEBUG)
				log.info("ADD: Commit Transaction");
			// Commit comes after the blob write, so a failing store throws before commit and the
			// new reference's transaction is flagged through setException instead.
			dbStore.transaction().commit();

			if (isNew && asDoc.getCompressedSize() > 0
					&& asDoc.getCompressedSize() <= configuration
							.getSizeThreshold()) {
				// Don't think there is anything to do if small blob
				// at this time
			}

		} catch (Exception e) {
			// Any exception lands here, including a null holder or an interrupted lock wait, and
			// marks the transaction before finally closes it.
			dbStore.transaction().setException(true);
			throw new DataStoreException(e);
		} finally {
			if (DEBUG)
				log.info("ADD: finally");
			// Runs on every path: the input stream is closed even when it was never read, and the
			// write lock is unlocked before the holder count is lowered.
			dbStore.transaction().close();
			StreamUtils.close(is);
			lock.writeLock().unlock();
			configuration.getLockFactory().releaseFilelock(id.getId());
			if (DEBUG)
				log.info("ADD: Exit");
		}

		// The reference's database id, or -1 when no reference was looked up.
		return reference == null ? -1 : reference.getId();
	}

	@Override
	public InputStream get(DataStoreBlobID id) throws DataStoreException {
		if (DEBUG)
			log.info("GET: Lock " + id);
		ReadWriteLock lock = configuration.getLockFactory().getFileLock(
				id.getId());

		// Tracks whether finally still owes the read lock release; it is cleared once releaseRead
		// has run so the lock is not released twice.
		boolean unlock = true;
		InputStream is = null;

		if (DEBUG)
			log.info("GET: newInstance");
		DBStore dbStore = DBStoreFactory.newInstance(configuration);
		try {
			lock.readLock().lockInterruptibly();
			if (DEBUG)
				log.info("GET: Begin Transaction");
			dbStore.transaction().begin();

			if (DEBUG)
				log.info("GET: getReference");
			DataStoreReference reference = dbStore.getReference(id, false, true);

			DataStoreContainer container = reference == null ? null : reference
					.getContainer();
			if (DEBUG)
				log.info("GET: Commit");
			dbStore.transaction().commit();
			// A missing reference or container yields an empty stream rather than null or an
			// error; finally then releases the lock.
			if (reference == null || container == null)
				return new ByteArrayInputStream(new byte[0]);

			// The read lock is dropped before the blob stream is opened, so the caller reads the
			// content without holding it and a later add or delete of the same id is not blocked
			// by that reader.
			releaseRead(lock, id);
			unlock = false;

			if (DEBUG)
				log.info("GET: getInputStream");
			return is = getInputStreamFromBlob(reference, container);
		} catch (DBStoreException e) {
			dbStore.transaction().setException(true);
			StreamUtils.close(is);
			throw new DataStoreException(e);
		} catch (InterruptedException e) {
			throw new DataStoreException(e);
		} finally {
			if (DEBUG)
				log.info("GET: finally");
			if (unlock)
				releaseRead(lock, id);

			dbStore.transaction().close();
			if (DEBUG)
				log.info("GET: exit");
		}

	}

	
	/**
	 * Undoes one getFileLock: unlocks the read side, then lowers the factory's holder count.
	 */
	private void releaseRead(ReadWriteLock lock, DataStoreBlobID id) {
		lock.readLock().unlock();
		configuration.getLockFactory().releaseFilelock(id.getId());
	}

	@Override
	public ASDoc info(DataStoreBlobID id) throws DataStoreException {

		ReadWriteLock lock = configuration.getLockFactory().getFileLock(
				id.getId());

		DBStore dbStore = DBStoreFactory.newInstance(configuration);
		boolean unlock = true;
		try {
			if (DEBUG)
				log.info("INFO: Lock " + id);
			lock.readLock().lockInterruptibly();
			if (DEBUG)
				log.info("INFO: beginTransaction");
			dbStore.transaction().begin();

			if (DEBUG)
				log.info("INFO: getReference");
			DataStoreReference reference = dbStore.getReference(id, false, true);

			DataStoreContainer container = reference == null ? null : reference
					.getContainer();
			if (DEBUG)
				log.info("INFO: getReference " + reference);

			// We may not find the element we're looking for, but it is not an
			// error.
			if (reference == null || container == null) {
				if (DEBUG)
					log.info("INFO: null, setHash to " + id);
				// Placeholder document for an unknown id, with empty metadata, the id as hash and
				// basePath "nonexistent", so callers get a value instead of null.
				ASDoc asDoc = new ASDoc();
				asDoc.setMeta(new Properties());
				asDoc.setHash(id.getId());
				asDoc.setBasePath("nonexistent");
				return asDoc;
			}

			if (DEBUG)
				log.info("INFO: commit");
			dbStore.transaction().commit();

			// As in get, the lock is released before the blob store builds the ASDoc.
			releaseRead(lock, id);
			unlock = false;
			return getASDocFromBlob(reference, container);

		} catch (DBStoreException e) {
			dbStore.transaction().setException(true);
			throw new DataStoreException(e);
		} catch (InterruptedException e) {
			throw new DataStoreException(e);
		} finally {
			if (DEBUG)
				log.info("INFO: finally");
			if (unlock)
				releaseRead(lock, id);

			dbStore.transaction().close();
		}

	}

	@Override
	public boolean exists(DataStoreBlobID id) throws DataStoreException {

		ReadWriteLock lock = configuration.getLockFactory().getFileLock(
				id.getId());

		DBStore dbStore = DBStoreFactory.newInstance(configuration);
		boolean unlock = true;
		try {
			lock.readLock().lockInterruptibly();
			dbStore.transaction().begin();
			DataStoreReference reference = dbStore
					.getReference(id, false, true);

			dbStore.transaction().commit();

			// Without a reference the answer is false whatever consistentExists says; the blob
			// store check below runs while the read lock is still held.
			if (reference == null)
				return false;
			if (!consistentExists)
				return true;

			return configuration.selectStore(reference.getContainer()).exists(
					reference, reference.getContainer());
		} catch (DBStoreException e) {
			dbStore.transaction().setException(true);
			throw new DataStoreException(e);
		} catch (InterruptedException e) {
			throw new DataStoreException(e);
		} catch (BlobStoreException e) {
			throw new DataStoreException(e);
		} finally {
			if (unlock)
				releaseRead(lock, id);

			dbStore.transaction().close();
		}
	}

	/**
	 * Moves the references of the id into the deleted state.
	 * 
	 * @return DELETE_OK if references were found, DELETE_NODBREF otherwise
	 */
	@Override
	public int delete(DataStoreBlobID id) throws DataStoreException {

		ReadWriteLock lock = configuration.getLockFactory().getFileLock(
				id.getId());

		DBStore dbStore = DBStoreFactory.newInstance(configuration);
		int deleteResult = 0;
		try {
			if (DEBUG)
				log.info("Delete: lock");
			// The write lock waits until no other reader or writer of this id in this process
			// holds it.
			lock.writeLock().lockInterruptibly();

			List<DataStoreReference> referenceList = null;

			if (DEBUG)
				log.info("Delete: beginTransaction");
			dbStore.transaction().begin();

			if (DEBUG)
				log.info("Delete: moveToDeletedState");
			referenceList = dbStore.getReferencesandMoveToDeletedState(id, false);
			if (DEBUG)
				log.info("Delete: commit");
			dbStore.transaction().commit();

			// An empty list means the id had no database references.
			deleteResult = referenceList.isEmpty() ? DELETE_NODBREF : DELETE_OK;

		} catch (DBStoreException e) {
			dbStore.transaction().setException(true);
			throw new DataStoreException(e);
		} catch (InterruptedException e) {
			throw new DataStoreException(e);
		} finally {
			if (DEBUG)
				log.info("Delete: finally");
			lock.writeLock().unlock();
			configuration.getLockFactory().releaseFilelock(id.getId());
			dbStore.transaction().close();

			if (DEBUG)
				log.info("Delete: exit");
		}

		return deleteResult;
	}

	/**
	 * Drains the stream into NullOutputStream so add consumes its input even when nothing is
	 * stored; an IOException while draining is ignored and add goes on to commit.
	 */
	private void throwawayBlob(InputStream is) {
		try {
			SStreamer streamer = new SStreamer();
			streamer.copy(is, new NullOutputStream());
		} catch (IOException e) {
		}
	}

	/**
	 * Opens the content through the blob store chosen for the container and turns
	 * BlobStoreException into DataStoreException; getASDocFromBlob does the same for metadata.
	 */
	@SuppressWarnings("resource")
	public InputStream getInputStreamFromBlob(DataStoreReference reference,
			DataStoreContainer container) throws DataStoreException {
		try {
			return configuration.selectStore(container)
					.getInputStreamFromBlob(reference, container, false);
		} catch (BlobStoreException e) {
			throw new DataStoreException(e);
		}

	}

	public ASDoc getASDocFromBlob(DataStoreReference reference,
			DataStoreContainer container) throws DataStoreException {

		try {
			return configuration.selectStore(container).getASDocFromBlob(
					reference, container);
		} catch (BlobStoreException e) {
			throw new DataStoreException(e);
		}

	}

}
