/*
 * Runs a background loop that takes batches of queued blob references, copies each blob
 * uncompressed into a new zip file under the small-blob archive path, and then records that zip as
 * a database container holding those references. Callers feed the queue through submit, and
 * queryAndSubmit can also fill it from the database; both go through the sync monitor.
 * getSelection blocks until enough entries are queued and copies a batch. executeWork then picks a
 * directory, opens a temporary zip, and holds a read lock per blob while processSetToZip and
 * addToZip write the entries. The container and reference changes are committed at the end.
 * Per-run fields are reset by cleanup before each run, and interrupt sets a stop flag that the
 * mayRun checks honour.
 */
package com.dorroren.datastore.workers;

import com.dorroren.datastore.exceptions.BlobStoreException;
import com.dorroren.datastore.exceptions.DBStoreException;
import com.dorroren.datastore.exceptions.NotFoundBlobStoreException;
import com.dorroren.datastore.factory.DBStoreFactory;
import com.dorroren.datastore.interfaces.DBStore;
import com.dorroren.datastore.model.DataStoreBlobID;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.datastore.model.DataStoreContainer;
import com.dorroren.datastore.model.DataStoreReference;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.engine.standard.ArchiveFileBase;
import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

public class BackgroundCompressionThread extends Thread {
	/**
	 * Outcome of adding one blob: read false means the blob could not be read and error holds the
	 * cause; read true with write false means writing to the zip failed.
	 */
	public static class ZipResult {
		private final boolean read;
		private final boolean write;
		private final Exception error;

		public ZipResult(final boolean read, final boolean write,
				final Exception error) {
			this.read = read;
			this.write = write;
			this.error = error;
		}

		/**
		 * @return the read
		 */
		public boolean isRead() {
			return this.read;
		}

		/**
		 * @return the write
		 */
		public boolean isWrite() {
			return this.write;
		}

		/**
		 * @return the error
		 */
		public Exception getError() {
			return this.error;
		}

	}

	/**
	 * One minute in milliseconds, used as the starting wait in getSelection and as its reset
	 * value; it doubles up to 960000 ms when queries add nothing.
	 */
	private static final long BASE_DELAY = 1000 * 60;

	/**
	 * Queue size that starts a run, and also the largest batch taken per run; it comes from engine
	 * settings and defaults to 100.
	 */
	private static final int MIN_QUEUE_SIZE = EngineGlobals.getMiscInt(
			"compression.datastore.threshold", 100);

	private static final MNLogger logger = MNLoggerImpl
			.getMNLogger(BackgroundCompressionThread.class);

	private final DataStoreConfiguration config;

	public BackgroundCompressionThread(final DataStoreConfiguration cfg) {
		this.config = cfg;
	}

	/**
	 * Volatile so that a stop set by interrupt from another thread is seen by mayRun on this
	 * thread.
	 */
	private volatile boolean stop = false;
	private final Object sync = new Object();
	/**
	 * Pending queue keyed by blob id and guarded by sync; submit caps it at 10000 entries, and
	 * removeEntries drops each batch after its run.
	 */
	private final HashMap<DataStoreBlobID, DataStoreReference> map = new HashMap<DataStoreBlobID, DataStoreReference>();

	@Override
	public void run() {
		try {
			logger.info("BackgroundCompressionThread starting");
			executeWork();
		} catch (final InterruptedException e) {
			// Interruption ends the compression loop
		} finally {
			logger.info("BackgroundCompressionThread terminating");
		}
	}

	private void executeWork() throws InterruptedException {
		while (true) {
			// Fixed five-second pause before every run, even when the queue is already full.
			Thread.sleep(5000);
			if (!mayRun()) {
				throw new InterruptedException("Going away");
			}
			Map<DataStoreBlobID, DataStoreReference> current = getSelection();
			if (!mayRun()) {
				throw new InterruptedException("Going away");
			}
			logger.debug("About to handle: " + current.values());
			// Must come before setupZip, because setupZip sets fullPathToZip and cleanup would
			// null it.
			cleanup();

			ZipOutputStream zip = null;
			final Iterator<DataStoreReference> it = current.values().iterator();
			// Uses the first reference, in HashMap order, whose hash maps to an existing
			// directory, so which directory is chosen is not predictable.
			final File directory = getZipDirectory(it);
			if (directory == null) {
				logger.fatal("None of the current set of drs have existing directories: "
						+ current + " will sleep for 15 mins");
				// Extended timeouts
				Thread.sleep(900000);
			} else {
				logger.info("Directory for zip file:" + directory.getPath());
				zip = setupZip(directory);
			}

			// Without a zip the batch is removed from the queue rather than retried; those items
			// return only through later submits or queries.
			if (zip == null) {
				removeEntries(current.keySet());
				continue;
			}
			DBStore dbStore = null;
			try {
				dbStore = DBStoreFactory.newInstance(config);
				// The container is committed on its own first, then a fresh transaction covers the
				// deleted-state and reassignment changes.
				dbStore.transaction().begin();
				logger.trace("Process items to zip"); // ZipEntries, createZipEntry,
				// addToZip,add reference to map
				final ZipResult result = processSetToZip(zip, dbStore, current);

				try {
					zip.close();
				} catch (final ZipException zipException) {
					/*
					 * Closing a zip without entries fails. That is tolerated
					 * only when nothing was written because a blob could not
					 * be found; the empty zip file is then removed.
					 */
					final Exception e = result.getError();
					final boolean wasReadError = e instanceof NotFoundBlobStoreException;
					// Example: if the first blob raises NotFoundBlobStoreException, nothing is
					// written, close fails, the empty file is deleted and the run goes on. Any
					// other case rethrows, and since ZipException is an IOException it reaches the
					// IOException catch below.
					if (atLeastOneFileWritten || !wasReadError) {
						throw zipException;
					} else {
						logger.error("No files written - removing "
								+ fullPathToZip, zipException);
						if (fullPathToZip != null) {
							new File(fullPathToZip).delete();
						}
					}
				}
				logger.debug("All items are zipped");

				// The container stores the zip path relative to the archive root, using forward
				// slashes.
				final String path = calculateRelativePath(new File(
						config.getSmallBlobArchivePath()),
						new File(fullPathToZip));

				DataStoreContainer container = null;
				if (atLeastOneFileWritten) {
					container = dbStore.createContainer(path, 1, zipCount);
					dbStore.transaction().commit();
					dbStore.transaction().begin();
					logger.trace("New container for zip file created");
				} else {
					logger.info("Skipped creating container since no zip entries created.");
				}

				if (!atLeastOneFileWritten && !deletedMap.isEmpty()) {
					for (final DataStoreReference r : deletedMap.values()) {
						logger.info("Marking these files for removal - they appear to be nonexistent");
						logger.info(r.getId() + " -- " + r.getHash() + " -- "
								+ r.getExternal());
					}
				}

				// deletedMap holds every reference that reached addToZip, including one whose read
				// failed, so that reference is also moved to deleted state here.
				dbStore.deletedState(deletedMap.values());
				logger.trace("Reassigned old items to deleted state");
				if (atLeastOneFileWritten) {
					// Only references whose entries were fully written are moved into the new
					// container.
					dbStore.newSet(compressedMap.values(), container);
				} else {
					logger.info("Skipped reassigning to new container");
				}
				logger.debug("Reassign items to new container");
				dbStore.transaction().commit();
				logger.debug("Completed zip run ...");

			} catch (final DBStoreException e) {
				ErrorHandle.reportError("Db", e);
				if (dbStore != null) {
					dbStore.transaction().setException(true);
				}
			} catch (final IOException e) {
				ErrorHandle.reportError("Db", e);
				if (dbStore != null) {
					dbStore.transaction().setException(true);
				}
			} finally {
				// Runs on success, on database or IO failure, and on InterruptedException: it
				// closes the zip, releases the read locks, removes the batch from the queue and
				// closes the transaction.
				StreamUtils.close(zip);
				removeAnyLocks();
				removeEntries(current.keySet());

				if (dbStore != null) {
					dbStore.transaction().close();
				}
				current = null;
			}
		}
	}

	/**
	 * Iterates through the given iterator, returning the file path for the
	 * first {@link DataStoreReference} with an existing directory.
	 *
	 * @param it
	 *
	 * @return the file path or null if none of the directories exist.
	 */
	private File getZipDirectory(final Iterator<DataStoreReference> it) {
		// Skips null references and null hashes. The final existence check covers the case where
		// the loop ran out on a missing directory. Example: A has no directory and B has one, so
		// B's directory is returned.
		File directory = null;
		while (it.hasNext()) {
			final DataStoreReference r = it.next();
			if (r == null) {
				logger.warn("Abnormal null dr here");
				continue;
			}
			final String hash = r.getHash();
			if (hash == null) {
				logger.warn("Abnormal null hash in df here");
				continue;
			}

			directory = calculateDirectory(hash);
			if (directory.exists()) {
				break;
			}
			logger.warn("Directory didn't exist [blob probably doesn't exist, try another]");
		}

		if (directory != null && !directory.exists()) {
			directory = null;
		}
		return directory;
	}

	/**
	 * Unlocks each read lock taken in processSetToZip and releases the matching file lock by blob
	 * id; the map itself is emptied by cleanup on the next run.
	 */
	private void removeAnyLocks() {
		final Iterator<Map.Entry<DataStoreBlobID, Lock>> it = locks.entrySet()
				.iterator();
		while (it.hasNext()) {
			final Map.Entry<DataStoreBlobID, Lock> entry = it.next();
			entry.getValue().unlock();
			config.getLockFactory().releaseFilelock(entry.getKey().getId());
		}
	}

	/**
	 * Both paths are made canonical so that links and dot segments do not skew the relative path;
	 * separators are then converted to '/'.
	 */
	public static String calculateRelativePath(final File basePath,
			final File baseplusZip) throws IOException {
		final String relativePath = PathUtils.getRelativePath(
				baseplusZip.getCanonicalPath(), basePath.getCanonicalPath(),
				File.separator);
		return FilenameUtils.separatorsToUnix(relativePath);
	}

	/**
	 * Synchronized because submit and getSelection change the same queue under sync.
	 */
	private void removeEntries(final Set<DataStoreBlobID> set) {
		synchronized (sync) {
			for (final DataStoreBlobID id : set) {
				this.map.remove(id);
			}
		}
	}

	/**
	 * For each blob it takes a read lock and reloads the reference from the database. A reference
	 * or container that is gone counts as stale and is skipped. A read failure returns at once and
	 * leaves the remaining items unprocessed, while a write failure throws and aborts the run.
	 */
	private ZipResult processSetToZip(final ZipOutputStream zip,
			final DBStore dbStore,
			final Map<DataStoreBlobID, DataStoreReference> current)
			throws DBStoreException, InterruptedException {

		for (final DataStoreBlobID dataStoreBlobID : current.keySet()) {
			if (!mayRun()) {
				throw new InterruptedException("Ending");
			}
			final Lock lock = config.getLockFactory()
					.getFileLock(dataStoreBlobID.getId()).readLock();
			// The lock is recorded right after it is acquired, so removeAnyLocks in executeWork's
			// finally releases it even if a later step throws.
			lock.lockInterruptibly();
			locks.put(dataStoreBlobID, lock);
			final long referenceID = current.get(dataStoreBlobID).getId();

			// we add to the archive
			final DataStoreReference reference = dbStore
					.getRelevantCandidatesForCompression(referenceID);
			DataStoreContainer container = null;
			if (reference != null) {
				container = reference.getContainer();
			}
			if ((reference == null) || (container == null)) {
				logger.warn(dataStoreBlobID
						+ " appears to have been stale.");
			} else {
				final ZipResult result = addToZip(reference, container, zip);
				deletedMap.put(dataStoreBlobID, reference);
				if (!result.read) {
					return result;
				} else {
					if (!result.write) {
						throw new DBStoreException(
								"Cannot process writing entry to zip - "
										+ fullPathToZip + " -- "
										+ reference.getHash() + " -- "
										+ reference.getId());
					}
				}
				atLeastOneFileWritten = true;
				compressedMap.put(dataStoreBlobID, reference);
			}
		}
		// Reached only when every item was either written or skipped as stale.
		return new ZipResult(true, true, null);
	}

	/**
	 * Used to hold map of references that we have successfully compressed.
	 */
	private final Map<DataStoreBlobID, DataStoreReference> compressedMap = new HashMap<DataStoreBlobID, DataStoreReference>();
	/**
	 * References to be moved to deleted state at the end of the run.
	 */
	private final Map<DataStoreBlobID, DataStoreReference> deletedMap = new HashMap<DataStoreBlobID, DataStoreReference>();

	/**
	 * Read locks held for the current run, released in removeAnyLocks.
	 */
	private final Map<DataStoreBlobID, Lock> locks = new HashMap<DataStoreBlobID, Lock>();
	/**
	 * Number of entries written in this run, stored with the container.
	 */
	private long zipCount = 0;
	private boolean atLeastOneFileWritten = false;
	private String fullPathToZip = null;

	private void cleanup() {
		deletedMap.clear();
		compressedMap.clear();
		locks.clear();
		zipCount = 0;
		fullPathToZip = null;
		atLeastOneFileWritten = false;

	}

	/**
	 * Reads the whole blob into memory through a CRC32 check, so its size and checksum are known
	 * before the entry starts. This matters because STORED entries need both values up front.
	 */
	private ZipResult addToZip(final DataStoreReference reference,
			final DataStoreContainer container, final ZipOutputStream zip) {

		InputStream is = null;
		boolean badThing = false;
		final SStreamer ss = new SStreamer();
		final ByteArrayOutputStream memory = new ByteArrayOutputStream();
		try {
			is = config.getLargeBlob().getFullInputStreamFromBlob(reference,
					container);
			is = new CheckedInputStream(is, new CRC32());
			/*
			 * Stream the input to memory so that we don't hold part of a zip
			 * entry open for a long time, and so read failures are seen
			 * before the entry is started.
			 */
			ss.setCompress(false);
			ss.setCloseOutputStream(false);
			ss.setCloseInputStream(false);
			ss.copy(is, memory);
		} catch (final IOException e) {
			logger.warn("The file " + reference
					+ " couldn't be read. It will skipped and marked deleted",
					e);
			return new ZipResult(false, false, e);
		} catch (final BlobStoreException e) {
			/*
			 * The blob may not be available. The caller stops processing the
			 * set and reports the read failure.
			 */
			logger.error(
					"The file " + reference
					+ " couldn't be read. It will skipped and marked deleted",
					e);
			return new ZipResult(false, false, e);
		} finally {
			StreamUtils.close(is);
		}

		// Both catch paths return, so is is still the CheckedInputStream here; its checksum is
		// read after the stream is closed.
		final ZipEntry entry = createZipEntry(reference.getHash(),
				ss.getCount(), ((CheckedInputStream) is).getChecksum()
				.getValue());
		try {
			zip.putNextEntry(entry);
		} catch (final IOException e) {
			ErrorHandle.reportError("Fatal error writing zip file!", e);
			logger.error("Error calling putNextEntry. Will abort");
			badThing = true;
		}

		if (!badThing) {
			final InputStream pis = new ByteArrayInputStream(memory.toByteArray());
			try {
				logger.trace("Zipping entry for " + reference);
				ss.copy(pis, zip);
				zip.closeEntry();
			} catch (final IOException e) {
				ErrorHandle.reportError("Fatal error writing zip file!", e);
				logger.error("Error writing to Zip. Will abort");
				badThing = true;
			} finally {
				StreamUtils.close(pis);
			}

			zipCount++;
		}
		// The read succeeded; write is false if either putNextEntry or the copy into the zip
		// failed.
		return new ZipResult(true, !badThing, null);
	}

	private ZipOutputStream setupZip(final File directory) {
		OutputStream fos = null;
		ZipOutputStream zip = null;
		File zipFile = null;
		try {
			// createTempFile gives a unique name with the prefix store and the suffix .zip inside
			// the chosen directory.
			zipFile = File.createTempFile("store", ".zip", directory);
			logger.debug("Create zipFile: " + zipFile);
			fos = new FileOutputStream(zipFile);

			fos = new BufferedOutputStream(fos);
			zip = new ZipOutputStream(fos);
			fullPathToZip = zipFile.getCanonicalPath();
			return zip;
		} catch (final Exception e) {
			ErrorHandle.reportError("bct", e);
			StreamUtils.close(zip);
			StreamUtils.close(fos);
			if (zipFile != null) {
				zipFile.delete();
			}
			return null;
		}
	}

	/**
	 * ZipOutputStream requires size, compressed size and CRC on a STORED entry before
	 * putNextEntry. The entry is named after the blob hash with the extension .dat.
	 */
	private ZipEntry createZipEntry(final String hash, final long size,
			final long crc) {
		final String filename = hash + ".dat";
		final ZipEntry entry = new ZipEntry(filename);
		entry.setMethod(ZipEntry.STORED); // no compression
		entry.setCompressedSize(size);
		entry.setSize(size);
		entry.setCrc(crc);

		return entry;
	}

	/**
	 * Maps a hash to its directory under the small-blob archive path, using '/' as the separator.
	 */
	private File calculateDirectory(final String hash) {
		return new File(ArchiveFileBase.getDocIdPath(
				config.getSmallBlobArchivePath(), hash, "/"));
	}

	/**
	 *
	 * @return disconnected and copied map entries
	 */
	private Map<DataStoreBlobID, DataStoreReference> copyEntries(
			final int limit) {
		// Copies up to limit entries into a new map and leaves them in the queue until
		// removeEntries. The caller holds sync. Example: with a limit of 100 and 250 queued, 100
		// are copied.
		final Set<Map.Entry<DataStoreBlobID, DataStoreReference>> set = this.map
				.entrySet();
		final Iterator<Map.Entry<DataStoreBlobID, DataStoreReference>> it = set
				.iterator();
		long count = 0;
		final Map<DataStoreBlobID, DataStoreReference> copy = new HashMap<DataStoreBlobID, DataStoreReference>();
		while (it.hasNext()) {
			final Map.Entry<DataStoreBlobID, DataStoreReference> entry = it
					.next();
			copy.put(entry.getKey(), entry.getValue());
			count += 1;
			if (count >= limit) {
				break;
			}
		}
		return copy;
	}

	@Override
	public void interrupt() {
		// stop is set before interrupting, so a thread woken from sleep or wait finds mayRun
		// false.
		this.stop = true;
		super.interrupt();
	}

	protected boolean mayRun() {
		return !stop;
	}

	/**
	 * Loads up to 10000 candidates in its own transaction and submits them. getSelection calls it
	 * while holding sync, which is reentrant for the synchronized blocks here.
	 */
	protected void queryAndSubmit() {
		DBStore dbStore = null;
		try {
			dbStore = DBStoreFactory.newInstance(config);
			dbStore.transaction().begin();
			final List<DataStoreReference> list = dbStore
					.getRelevantCandidatesForCompression(10000);
			dbStore.transaction().commit();
			synchronized (sync) {
				for (final DataStoreReference dataStoreReference : list) {
					submit(getIDFromReference(dataStoreReference),
							dataStoreReference);
				}
			}
		} catch (final DBStoreException e) {
			ErrorHandle.reportError("queryAndSubmit", e);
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
	 * Builds the queue key for a reference from its hash.
	 *
	 * @param dataStoreReference
	 * @return the blob id
	 */
	protected DataStoreBlobID getIDFromReference(
			final DataStoreReference dataStoreReference) {
		return new DataStoreBlobID(dataStoreReference.getHash());
	}

	public void submit(final DataStoreBlobID id,
			final DataStoreReference reference) {
		synchronized (sync) {
			// Once 10000 entries are queued, new ids are dropped; a duplicate id replaces its
			// reference without growing the queue.
			if (this.map.size() < 10000) {
				this.map.put(id, reference);
				// Wakes a waiting getSelection only when the size goes above the threshold.
				// getSelection itself proceeds at a size equal to the threshold.
				if (this.map.size() > MIN_QUEUE_SIZE) {
					sync.notifyAll();
				}
			}
		}
	}

	private Map<DataStoreBlobID, DataStoreReference> getSelection()
			throws InterruptedException {
		long delay = BASE_DELAY;
		long lastSQL = 0;
		logger.info("Going back to the queue...");
		Map map;

		while (true) {

			synchronized (this.sync) {
				if (this.map.size() < MIN_QUEUE_SIZE) {
					try {
						logger.debug("Going to sleep....");
						// wait releases sync so that submit can add entries; it returns on
						// notifyAll or when delay runs out.
						this.sync.wait(delay);
					} catch (final InterruptedException e) {
						// Sets stop and restores the interrupt flag before rethrowing, so
						// executeWork ends.
						interrupt();
						Thread.currentThread().interrupt();
						throw e;
					}
					final int currentSize = this.map.size();
					// Queries at most once per delay period. lastSQL starts at 0, so the first
					// wake always queries. If the size stays the same, delay goes 60000, 120000,
					// and so on, up to a cap of 960000.
					if ((this.map.size() < MIN_QUEUE_SIZE)
							&& (System.currentTimeMillis() - lastSQL >= delay)) {
						queryAndSubmit();
						lastSQL = System.currentTimeMillis();
						final int newSize = this.map.size();
						// back off while queries bring nothing new
						if (newSize == currentSize) {
							delay = Math.min(delay * 2L, 960000L);
						} else {
							delay = BASE_DELAY;
						}
					}
				} else {
					logger.info("Preparing to process some items");
					// The batch is a copy, so the run works on it without holding sync.
					map = copyEntries(MIN_QUEUE_SIZE);
					break;
				}
			}

		}
		return map;
	}

}
