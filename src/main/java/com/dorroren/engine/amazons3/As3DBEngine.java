/*
 * Stores, fetches, deletes and checks documents in an S3 bucket, while the document record itself
 * goes through a DBStorageEngine. Each operation first requires the StorageConfig to be an
 * As3Config, then builds an As3Archive for one document and delegates to it, wrapping failures in
 * StorageException. archiveEmail is the write path: it uploads the stream when needed and then
 * calls dbEngine.dbStore. init opens the shared As3Service and destroy closes it.
 */
package com.dorroren.engine.amazons3;

import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.engine.DBStorageEngine;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.engine.StorageEngine;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.dorroren.perf.Performance;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.ArchiveResult;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.archive.StorageException;
import com.pelvidex.archive.StorageInfo;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Properties;

import org.jets3t.service.S3ServiceException;

public class As3DBEngine extends StorageEngine {
	private static final MNLogger log = MNLoggerImpl.getMNLogger(As3DBEngine.class);

	/**
	 * One Performance instance shared by every engine; it only times the upload in archiveEmail.
	 */
	private static final Performance perfTL = Performance.createInstance();

	// Used only for JUnit
	private static boolean junitEnabled = false;

	private final DBStorageEngine dbEngine;

	public As3DBEngine(DBStorageEngine dbEngine) {
		this.dbEngine = dbEngine;
	}

	public ArchiveResult archiveEmail(StorageConfig scfg, ASDoc asDoc, InputStream is, StorageInfo storageInfo) throws StorageException
	{
		As3Archive archive = null;

		if (!(scfg instanceof As3Config))
			throw new UnsupportedOperationException("StorageConfig must be of Type As3Config");
		As3Config as3cfg = (As3Config) scfg;

		if (log.isDebugEnabled())
			log.debug("archiveEmail()");

		Properties meta = asDoc.getMeta();
		String docHash = meta.getProperty("hash");
		String status = meta.getProperty("instanceExists");
		
		// junitEnabled is static, so enabling it affects every engine: storeData from storageInfo
		// is then ignored, uploads always run unless an instance already exists, and timing is
		// skipped.
		boolean mustStore = (junitEnabled) ? true : storageInfo.isStoreData();
		
		// An existing instance (meta "instanceExists" equal to "true") wins over mustStore:
		// nothing is uploaded, but the database store below still runs.
		if ("true".equals(status)) {
			if (log.isTraceEnabled())
				log.trace("skipping document because an instance already exists: " + asDoc.getFileName() + " done. hash:" + docHash);
		} else if (mustStore) {
			if (log.isDebugEnabled())
				log.debug("document hash: " + docHash);
			try {
				// Performance stats are skipped under JUnit
				if (!junitEnabled && EngineGlobals.PERFORMANCE_COUNTER)
					perfTL.start("fileArchive");

				// Check to see if we are to expire the file - if so, pass the number of days of expiry along
				String expireDays = asDoc.getMeta().getProperty("expireDays");
				// The expireDays text is converted with 0 as the fallback handed to
				// StringUtils.stringToInt, and the result goes to the As3Archive constructor.
				int days = StringUtils.stringToInt(expireDays, 0);
				if (log.isTraceEnabled())
					log.trace("retaining document for " + days + " days");

				String fileName = asDoc.getFileName();

				archive = new As3Archive(as3cfg, asDoc, days);
				// Writes back the name read before the As3Archive was built, so asDoc carries that
				// name into storeDocument and dbStore.
				asDoc.setFileName(fileName);
				archive.storeDocument(is);

				if (!junitEnabled && EngineGlobals.PERFORMANCE_COUNTER)
					perfTL.stop("fileArchive");
			} catch (Exception e) {
				// Any failure in timing, construction or upload surfaces as StorageException, and
				// dbStore is then not reached.
				throw new StorageException(e);
			} finally {
				StreamUtils.close(is);
			}
		} else {
			log.warn("StoreData is off");
		}
		// Reached from all three branches, so the database gets the record even when the upload
		// was skipped.
		return dbEngine.dbStore(asDoc, docHash, storageInfo);
	}

	/**
	 * The document carries only the hash and an empty Properties; the delete, retrieve and info
	 * methods use it to point an As3Archive at one object.
	 */
	private ASDoc setUpASDoc(String docHash) {
		ASDoc asDoc = new ASDoc();
		asDoc.setMeta(new Properties());
		asDoc.setHash(docHash);
		return asDoc;
	}

	public boolean deleteDocument(StorageConfig scfg, String docHash) throws StorageException {

		if (!(scfg instanceof As3Config))
			throw new UnsupportedOperationException("StorageConfig must be of Type As3Config");

		try {
			As3Config as3cfg = (As3Config) scfg;

			ASDoc asDoc = setUpASDoc(docHash);

			if (log.isDebugEnabled())
				log.debug("deleteDocument()");
			return new As3Archive(as3cfg, asDoc).deleteDocument();
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	public InputStream getCompressedDocument(StorageConfig scfg, String docHash) throws StorageException {

		if (!(scfg instanceof As3Config))
			throw new UnsupportedOperationException("StorageConfig must be of Type As3Config");

		try {
			As3Config as3cfg = (As3Config) scfg;

			// Retrieve complete document
			ASDoc asDoc = setUpASDoc(docHash);
			As3Archive archive = new As3Archive(as3cfg, asDoc);

			if (log.isDebugEnabled())
				log.debug("getCompressedDocument()");
			return archive.retrieveDocument();
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	public void getCompressedDocument(StorageConfig scfg, String docHash, OutputStream os) throws StorageException {

		if (!(scfg instanceof As3Config))
			throw new UnsupportedOperationException("StorageConfig must be of Type As3Config");

		InputStream is = null;
		SStreamer ss = null;

		try {
			As3Config as3cfg = (As3Config) scfg;

			// Retrieve complete document
			ASDoc asDoc = setUpASDoc(docHash);
			As3Archive archive = new As3Archive(as3cfg, asDoc);

			if (log.isDebugEnabled())
				log.debug("getCompressedDocument() with OutputStream...");
			is = archive.retrieveDocument();

			ss = new SStreamer();
			ss.copy(is, os);
		} catch (Exception e) {
			throw new StorageException(e);
		} finally {
			// Only the stream fetched from the archive is closed; os is left open for the caller
			// to close.
			StreamUtils.close(is);
		}
	}

	public boolean getInstanceExists(StorageConfig scfg, String docHash) throws StorageException {
		if (!(scfg instanceof As3Config))
			throw new UnsupportedOperationException("StorageConfig must be of Type As3Config");

		try {
			As3Config as3cfg = (As3Config) scfg;

			ASDoc asDoc = setUpASDoc(docHash);

			As3Archive archive = new As3Archive(as3cfg, asDoc);
			if (log.isDebugEnabled())
				log.debug("getDocumentInfo()");

			// A document counts as present when getDocumentInfo(true) returns non-null.
			boolean exists = archive.getDocumentInfo(true) != null;
			// The cache is a static map shared through StorageEngineFactory, so it is written
			// under its own lock; only positive results are recorded, and false removes nothing.
			synchronized (StorageEngineFactory.deletionSafetyCache) {
				if (exists) {
					StorageEngineFactory.deletionSafetyCache.put(docHash, Boolean.TRUE);
				}
			}
			return exists;
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	public ASDoc getDocumentInfo(StorageConfig scfg, String docHash) throws StorageException {
		if (!(scfg instanceof As3Config))
			throw new UnsupportedOperationException("StorageConfig must be of Type As3Config");

		try {
			As3Config as3cfg = (As3Config) scfg;

			ASDoc asDoc = setUpASDoc(docHash);

			As3Archive archive = new As3Archive(as3cfg, asDoc);
			if (log.isDebugEnabled())
				log.debug("getDocumentInfo()");
			return archive.getDocumentInfo(false);
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Sets the JVM-wide security property networkaddress.cache.ttl, which limits how many seconds
	 * DNS lookups stay cached for every connection in the process, then opens the shared service.
	 */
	public void init(StorageConfig cfg) {
		log.info("Amazon S3 engine starting...");

		if (!(cfg instanceof As3Config))
			throw new UnsupportedOperationException("StorageConfig must be of Type As3Config");

		// Only cache DNS lookups for a specified amount of time
		Security.setProperty("networkaddress.cache.ttl", "" + EngineGlobals.DNS_CACHE_SECONDS_AS3);

		As3Config as3cfg = (As3Config) cfg;

		// A failure to build the service is reported, not thrown, so init returns normally; the
		// singleton stays unset and a later getAs3Service call tries again.
		try {
			As3Service.getAs3Service(as3cfg);
		} catch (S3ServiceException e) {
			ErrorHandle.reportError("S3Engine.init()", e);
		}
	}

	public void destroy(StorageConfig cfg) {
		log.info("Shutting down Amazon S3 engine...");
		try {
			// Closes the one shared service; cfg is not used.
			As3Service.closeAs3Service();
		} catch (S3ServiceException e) {
			ErrorHandle.reportError("S3Engine.destroy()", e);
		}
	}

	public StorageConfig newStorageConfig() {
		return StorageConfigFactory.getConfig("amazon");
	}

	public String getStorageType() {
		return "amazon";
	}

	public static void setJUnitEnabled(boolean enable) {
		junitEnabled = enable;
	}

}
