/*
 * A storage engine that keeps document bodies on the archive server and their records in a
 * database engine. Each public operation first checks that the config is an HcapConfig and builds
 * a document object with the hash and the config's base path. It then delegates to a new
 * HcapArchive and wraps IOException and server exceptions in StorageException. Archiving uploads
 * only when no instance exists yet and the storage info asks for data, but outside JUnit it always
 * records the document in the database. init creates the process-wide HTTP connection manager
 * once, and destroy shuts it down so that a later init can create a new one.
 */
package com.dorroren.engine.hcap;

import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.engine.DBStorageEngine;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.engine.StorageEngine;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.exceptions.RetainServerException;
import com.dorroren.exceptions.TransientRetainServerException;
import com.dorroren.http.ApacheHttpManager;
import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.dorroren.perf.Performance;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.ArchiveResult;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.archive.StorageException;
import com.pelvidex.archive.StorageInfo;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class HcapDBEngine extends StorageEngine {
	private static final MNLogger logger = MNLoggerImpl
			.getMNLogger(HcapDBEngine.class);

	/**
	 * Message for the UnsupportedOperationException thrown when a config of another type is passed
	 * in.
	 */
	private static final String UNSUP_OP_ERR = "StorageConfig must be of Type HCapConfig";

	private static final Performance perfTL = Performance.createInstance();

	// Static so that once init() has set up the shared connection manager,
	// it stays initialized for every engine instance until destroy().
	private final static AtomicBoolean initialized =
		new AtomicBoolean(false);

	// In JUnit tests, performance counters and database storage are skipped.
	private static boolean junitEnable = false;

	/**
	 * Records archived documents. It may be null when the engine is built only to run init, as
	 * HcapConfig.testConnection does.
	 */
	private final DBStorageEngine dbEngine;

	public HcapDBEngine(DBStorageEngine dbEngine) {
		this.dbEngine = dbEngine;
	}

	@Override
	public ArchiveResult archiveEmail(StorageConfig scfg, ASDoc asDoc,
			InputStream is, StorageInfo storageInfo)
			throws StorageException {
		HcapArchive archive = null;
		ArchiveResult emailAddedToDatabase = null;
		if ((scfg instanceof HcapConfig) == false) {
			throw new UnsupportedOperationException(UNSUP_OP_ERR);
		}
		HcapConfig hcapCfg = (HcapConfig) scfg;

		asDoc.setBasePath(hcapCfg.getBasePath());

		Properties meta = asDoc.getMeta();
		String docHash = meta.getProperty("hash");

		// The upload runs only when the meta property instanceExists is not exactly "true" and the
		// storage info asks for data to be stored; otherwise only a trace line is written.
		if ("true".equals(asDoc.getMeta().getProperty(
				"instanceExists"))
				== false && storageInfo.isStoreData()) {
			if (logger.isDebugEnabled()) {
				logger.debug("document hash: " + docHash);
			}
			try {
				// Never do perf test in a unit test!!!
				if (!junitEnable && EngineGlobals.PERFORMANCE_COUNTER) {
					perfTL.start("fileArchive");
				}
				String expireDays = asDoc.getMeta().getProperty(
						"expireDays");
				// A missing or unparsable expireDays gives 0, which HcapArchive turns into a
				// retention of 0. For example, "30" gives the current time plus 2592000 seconds.
				int days = StringUtils.stringToInt(expireDays, 0);
				if (logger.isTraceEnabled()) {
					logger.trace("retaining document for " +
							days + " days");
				}
				archive = new HcapArchive(hcapCfg, asDoc, days);
				archive.storeDocument(is);
				if (!junitEnable && EngineGlobals.PERFORMANCE_COUNTER) {
					perfTL.stop("fileArchive");
				}
			} catch (IOException e) {
				throw new StorageException(e);
			} catch (RetainServerException e) {
				throw new StorageException(e);
			}
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("skipping document because an instance already exists: " +
						asDoc.getFileName() + " done. hash:" + docHash);
			}
		}
		// The database record is written even when the upload was skipped. Under JUnit,
		// ArchiveResult(1, null, null) is returned and the database is not touched.
		emailAddedToDatabase = ((!junitEnable)
				? dbEngine.dbStore(asDoc, docHash, storageInfo)
				: new ArchiveResult(1, null, null));
		return emailAddedToDatabase;
	}

	/**
	 * A minimal document for lookups by hash, with empty metadata and the hash set; each caller
	 * adds the base path before making a request.
	 */
	private ASDoc setUpASDoc(String docHash) {
		ASDoc asDoc = new ASDoc();
		Properties props = new Properties();
		asDoc.setMeta(props);
		asDoc.setHash(docHash);
		return asDoc;
	}

	// from api
	@Override
	public boolean deleteDocument(StorageConfig scfg, String docHash)
			throws StorageException {
		// Returns true when the object was deleted and also when it was already gone, because
		// HcapArchive maps 404 to true.
		if ((scfg instanceof HcapConfig) == false) {
			throw new UnsupportedOperationException(UNSUP_OP_ERR);
		}
		HcapConfig hcapCfg = (HcapConfig) scfg;
		ASDoc asDoc = setUpASDoc(docHash);
		asDoc.setBasePath(hcapCfg.getBasePath());
		if (logger.isDebugEnabled()) {
			logger.debug("deleting...");
		}
		try {
			return new HcapArchive(hcapCfg, asDoc)
					.deleteDocument();
		} catch (IOException e) {
			throw new StorageException(e);
		} catch (RetainServerException e) {
			throw new StorageException(e);
		}
	}

	// from api
	@Override
	public InputStream getCompressedDocument(StorageConfig scfg, String docHash)
			throws StorageException {
		// The returned stream holds an HTTP connection until it is closed, so the caller must
		// close it.
		if ((scfg instanceof HcapConfig) == false) {
			throw new UnsupportedOperationException(UNSUP_OP_ERR);
		}
		HcapConfig hcapCfg = (HcapConfig) scfg;
		ASDoc asDoc = setUpASDoc(docHash);
		asDoc.setBasePath(hcapCfg.getBasePath());
		HcapArchive archive = new HcapArchive(hcapCfg, asDoc);
		if (logger.isDebugEnabled()) {
			logger.debug("get (compressed, on a stream)...");
		}
		try {
			return archive.retrieveDocument();
		} catch (IOException e) {
			throw new StorageException(e);
		} catch (RetainServerException e) {
			throw new StorageException(e);
		}
	}

	// from api
	@Override
	public void getCompressedDocument(StorageConfig scfg, String docHash,
			OutputStream os) throws StorageException {
		// Copies the stored bytes to os unchanged. Closing the input in finally also releases the
		// connection, even when the copy fails.
		if ((scfg instanceof HcapConfig) == false) {
			throw new UnsupportedOperationException(UNSUP_OP_ERR);
		}
		HcapConfig hcapCfg = (HcapConfig) scfg;
		ASDoc asDoc = setUpASDoc(docHash);
		asDoc.setBasePath(hcapCfg.getBasePath());
		HcapArchive archive = new HcapArchive(hcapCfg, asDoc);
		if (logger.isDebugEnabled()) {
			logger.debug("get (compressed)...");
		}
		InputStream is = null;
		try {
			is = archive.retrieveDocument();
			// do not use drainDeflater since we do NOT want to decompress!
			SStreamer ss = new SStreamer(0, null, false, false, true);
			ss.copy(is, os);
		} catch (IOException e) {
			throw new StorageException(e);
		} catch (RetainServerException e) {
			throw new StorageException(e);
		} finally {
			StreamUtils.close(is);
		}
	}

	@Override
	public boolean getInstanceExists(StorageConfig scfg, String docHash)
			throws StorageException {
		if ((scfg instanceof HcapConfig) == false) {
			throw new UnsupportedOperationException(UNSUP_OP_ERR);
		}
		HcapConfig hcapCfg = (HcapConfig) scfg;
		ASDoc asDoc = setUpASDoc(docHash);
		asDoc.setBasePath(hcapCfg.getBasePath());
		HcapArchive archive = new HcapArchive(hcapCfg, asDoc);
		try {
			// Only positive results go into the shared deletion safety cache, keyed by hash and
			// under its lock. A negative result is not cached, so a missing object is checked
			// again on the next call.
			boolean exists = archive.getDocumentExists();
			// Cache it for later.
			// Will not hurt if a 'true' positive returned is invalid...
			//
			// This greatly reduces the number of db calls made during deletion.
			//
			synchronized (StorageEngineFactory.deletionSafetyCache) {
				if (exists) {
					StorageEngineFactory.deletionSafetyCache.put(docHash,
							Boolean.TRUE);
				}
			}
			return exists;
		} catch (TransientRetainServerException e) {
			throw new StorageException(e);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Returns the metadata that HcapArchive parses from the server's reply, not a database record.
	 */
	@Override
	public ASDoc getDocumentInfo(StorageConfig scfg, String docHash)
			throws StorageException {
		if ((scfg instanceof HcapConfig) == false) {
			throw new UnsupportedOperationException(UNSUP_OP_ERR);
		}
		HcapConfig hcapCfg = (HcapConfig) scfg;
		ASDoc asDoc = setUpASDoc(docHash);
		asDoc.setBasePath(hcapCfg.getBasePath());
		HcapArchive archive = new HcapArchive(hcapCfg, asDoc);
		if (logger.isDebugEnabled()) {
			logger.debug("get document info...");
		}
		try {
			return archive.getDocumentInfo();
		} catch (IOException e) {
			throw new StorageException(e);
		} catch (RetainServerException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * The DNS cache lifetime is set on every call. The shared connection manager is created only
	 * when the flag shows the engine is not yet initialized.
	 */
	@Override
	public void init(StorageConfig cfg) {
		// Sets the DNS cache lifetime and creates the shared connection
		// manager once.
		logger.info("HCAP Apache Client Engine starting...");
		// networkaddress.cache.ttl is a JVM-wide security property that sets how many seconds
		// successful host lookups are cached.
		Security.setProperty("networkaddress.cache.ttl", "" +
				EngineGlobals.DNS_CACHE_SECONDS_HCAP);
		if (initialized.get() == false) {
			HcapArchive.setManager(new ApacheHttpManager());
		}
		initialized.set(true);
	}

	/**
	 * Shuts down and drops the manager for all engine instances and clears the flag, so the next
	 * init installs a new manager.
	 */
	@Override
	public void destroy(StorageConfig cfg) {
		logger.info("HCAP Apache Client Engine being shut down...");
		HcapArchive.shutdown();
		initialized.set(false);
	}

	/**
	 * When enabled, archiving skips performance timing and the database store.
	 */
	public static void setJUnit(boolean enable) {
		junitEnable = enable;
	}

	/**
	 * The same key that newStorageConfig uses to fetch this engine's configuration.
	 */
	@Override
	public String getStorageType() {
		return "hitachi";
	}

	@Override
	public StorageConfig newStorageConfig() {
		return StorageConfigFactory.getConfig("hitachi");
	}
}
