/*
 * Implements the "centera" storage type by storing blobs through Centera and CenteraPoolManager
 * and keeping each document reference in the database through the wrapped DBStorageEngine.
 * archiveEmail uses the metadata and a database lookup to decide whether the blob must be stored,
 * stores it with the configured retention, then calls dbStore on every path that does not throw.
 * Reads, info, existence checks and deletes resolve the pool address from the CTConfig and turn
 * FPLibraryException into StorageException. destroy shuts the shared pool down.
 */
package com.dorroren.engine.centera;

import com.filepool.fplibrary.FPLibraryException;
import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.cfg.dao.RetainMessageDataAccessException;
import com.dorroren.dao.social.Document;
import com.dorroren.engine.DBStorageEngine;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.engine.RetainDBStorageEngine;
import com.dorroren.engine.StorageEngine;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.hibernate.HappyHibernate;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.io.StreamConverterThread;
import com.dorroren.perf.Performance;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.ArchiveResult;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.archive.StorageException;
import com.pelvidex.archive.StorageInfo;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Properties;

import org.hibernate.Session;

public class RetainDBCenteraEngine extends StorageEngine
{
	/**
	 * Passed to StreamConverterThread as its reader timeout for the asynchronous retrieve.
	 */
	private static final long READER_TIMEOUT = 20000;
	private static final MNLogger logger = MNLoggerImpl.getMNLogger(RetainDBCenteraEngine.class);
	private static final Performance perfTL = Performance.createInstance();

	/**
	 * Handles the database side: storing the reference in archiveEmail and looking up the tag ID
	 * in getInstanceExists.
	 */
	private final DBStorageEngine dbEngine;

	public RetainDBCenteraEngine(DBStorageEngine dbEngine)
	{
		this.dbEngine = dbEngine;
	}

	@Override
	public ArchiveResult archiveEmail(StorageConfig scfg, ASDoc asDoc, InputStream is, StorageInfo storageInfo) throws StorageException
	{
		if (!(scfg instanceof CTConfig))
			throw new UnsupportedOperationException("StorageConfig must be of type CTConfig");

		CTConfig cfg = (CTConfig) scfg;

		Properties meta = asDoc.getMeta();

		String docHash = asDoc.getHash();
		// store reads old_hash as the clip's docID attribute, so it must be set before any store
		// call.
		meta.setProperty("old_hash", docHash);
		boolean instanceExists = "true".equals(meta.getProperty("instanceExists"));
		boolean checked = "yes".equals(meta.getProperty("checked"));
		// A caller-supplied instanceExists of "true" is checked again against the database unless
		// checked is "yes", and the result is written back into meta. A false or missing flag is
		// taken as is, without a lookup.
		if (instanceExists && !checked)
		{
			instanceExists = getInstanceExists(scfg, docHash);
			meta.setProperty("instanceExists", instanceExists + "");
		}

		// The blob is stored only for a new instance when storageInfo asks for data; otherwise
		// only the database reference is written.
		if (!instanceExists && storageInfo.isStoreData())
		{
			if (logger.isDebugEnabled())
				logger.debug("receiving document " + asDoc.getFileName() + " done. hash:" + docHash);

			if (EngineGlobals.PERFORMANCE_COUNTER)
				perfTL.start("fileArchive");

			String clipID = docHash;
			try
			{
				// stringToInt falls back to 0, and 0 makes store set no retention period.
				int days = StringUtils.stringToInt(meta.getProperty("expireDays"), 0);

				logger.trace("retaining files for days: " + days);
				clipID = Centera.store(CenteraPoolManager.getInstance().getPoolAddress(cfg), days, asDoc,
						is);

			} catch (FPLibraryException e)
			{
				throw new StorageException(e);
			} catch (IOException e)
			{
				throw new StorageException(e);
			}
			// The clip ID replaces the hash on asDoc, while the tag ID and dbStore below still
			// receive the original hash. When the store is skipped, the hash stays docHash.
			asDoc.setHash(clipID);

			if (EngineGlobals.PERFORMANCE_COUNTER)
				perfTL.stop("fileArchive");

		} else
		{
			if (logger.isTraceEnabled())
				logger.trace("skipping document because its instance already exists: " + asDoc.getFileName()
						+ " done. hash:" + docHash);
		}
		asDoc.setTagID(docHash);

		// now write the reference into the database
		return dbEngine.dbStore(asDoc, docHash, storageInfo);

	}

	/**
	 * Checks the Centera pool itself for the clip, unlike getInstanceExists, which only consults
	 * the database.
	 */
	public boolean getInstanceExistWithClipID(StorageConfig storageConfig, String clipID) throws StorageException
	{
		if (!(storageConfig instanceof CTConfig))
			throw new UnsupportedOperationException("StorageConfig must be of Type CTConfig");

		CTConfig cfg = (CTConfig) storageConfig;
		String poolAddress = CenteraPoolManager.getInstance().getPoolAddress(cfg);
		try
		{
			return Centera.exists(poolAddress, clipID);
		} catch (FPLibraryException e)
		{
			throw new StorageException(e);
		}
	}

	@Override
	public boolean getInstanceExists(StorageConfig storageConfig, String docHash) throws StorageException
	{
		ASConfig cfg = ASConfig.getCfg();

		boolean exception = false;
		Session hsession = null;

		Document doc = null;

		boolean result;
		try
		{
			hsession = HibernateUtil.getSessionFactory(cfg).openSession();
			hsession.beginTransaction();
			boolean exists = false;

			// Looks up the database document by tag ID for this server. A document that is found
			// is also recorded in deletionSafetyCache under that cache's lock.
			doc = dbEngine.getDocumentUsingTagID(hsession, docHash, RetainDBStorageEngine.getServerId());

			exists = (doc != null);

			synchronized (StorageEngineFactory.deletionSafetyCache)
			{
				if (exists)
				{
					// remember the doc id (old hash) in the deletion safety cache
					StorageEngineFactory.deletionSafetyCache.put(docHash, exists);
				}
				result = exists;
			}
		} catch (RetainMessageDataAccessException e)
		{
			exception = true;
			throw new StorageException(e);
		} catch (RuntimeException e)
		{
			exception = true;
			throw new StorageException(e);
		} finally
		{
			// exception tells closeHibernate whether the work failed; hsession is still null here
			// if openSession itself threw.
			new HappyHibernate(hsession).closeHibernate(exception);
		}
		return result;
	}

	@Override
	public ASDoc getDocumentInfo(StorageConfig storageConfig, String clipID) throws StorageException
	{
		if (!(storageConfig instanceof CTConfig))
			throw new UnsupportedOperationException("StorageConfig must be of Type CTConfig");

		CTConfig cfg = (CTConfig) storageConfig;

		String poolAddress = CenteraPoolManager.getInstance().getPoolAddress(cfg);
		try
		{
			return Centera.getDocumentInfo(poolAddress, clipID);
		} catch (FPLibraryException e)
		{
			throw new StorageException(e);
		}
	}

	@Override
	public InputStream getCompressedDocument(StorageConfig storageConfig, String clipID) throws StorageException
	{
		if (!(storageConfig instanceof CTConfig))
			throw new UnsupportedOperationException("StorageConfig must be of Type CTConfig");

		CTConfig cfg = (CTConfig) storageConfig;

		String poolAddress = CenteraPoolManager.getInstance().getPoolAddress(cfg);
		// Retrieval runs on the converter thread, which writes into its output stream while the
		// caller reads the returned input stream; retrieve closes that output stream when it
		// finishes. Failures are recorded through setIOException, and an FPLibraryException keeps
		// only its message.
		StreamConverterThread sct = new StreamConverterThread(new Object[] { poolAddress, clipID }, READER_TIMEOUT) {

			public void run()
			{
				String server = (String) getObjects()[0];
				String docID = (String) getObjects()[1];
				OutputStream os = getOutputStream();
				try
				{
					Centera.retrieve(server, docID, os);

				} catch (FPLibraryException e)
				{
					ErrorHandle.reportError("getDocument", e);
					IOException exception = new IOException();
					exception.setStackTrace(e.getStackTrace());
					setIOException(new IOException(e.getMessage()));
				} catch (IOException e)
				{
					ErrorHandle.reportError("getDocument", e);
					setIOException(e);
				}
			}
		};
		sct.start();
		return sct.getInputStream();
	}

	@Override
	public boolean deleteDocument(StorageConfig storageConfig, String clipID) throws StorageException
	{
		if (!(storageConfig instanceof CTConfig))
			throw new UnsupportedOperationException("StorageConfig must be of Type CTConfig");

		CTConfig cfg = (CTConfig) storageConfig;
		String poolAddress = CenteraPoolManager.getInstance().getPoolAddress(cfg);
		try
		{
			Centera.delete(poolAddress, clipID);
			return true;
		} catch (FPLibraryException e)
		{
			// -10021 is treated as already deleted, so deleting a missing clip still reports
			// success.
			if (e.getErrorCode() == -10021)
			{
				logger.debug("Blob not found. Return true");
				return true;
			}
			throw new StorageException(e);
		}
	}

	@Override
	public void destroy(StorageConfig cfg)
	{
		logger.info("Shutting down Centera pool");
		CenteraPoolManager.getInstance().shutdown();
	}

	@Override
	public void init(StorageConfig cfg)
	{
		// networkaddress.cache.ttl sets how many seconds the JVM caches successful DNS lookups;
		// the value comes from EngineGlobals.
		Security.setProperty("networkaddress.cache.ttl", "" + EngineGlobals.DNS_CACHE_SECONDS);
	}

	@Override
	public String getStorageType()
	{
		return "centera";
	}

	@Override
	public StorageConfig newStorageConfig()
	{
		return StorageConfigFactory.getConfig("centera");
	}

	/**
	 * Synchronous variant: the blob is written straight into os, which retrieve closes before
	 * returning. A config of the wrong type throws UnsupportedOperationException, which the catch
	 * blocks below do not handle.
	 */
	@Override
	public void getCompressedDocument(StorageConfig storageConfig, String hash, OutputStream os)
			throws StorageException
	{
		try
		{
			if (!(storageConfig instanceof CTConfig))
				throw new UnsupportedOperationException("StorageConfig must be of Type CTConfig");

			CTConfig cfg = (CTConfig) storageConfig;
			Centera.retrieve(CenteraPoolManager.getInstance().getPoolAddress(cfg), hash, os);

		} catch (IOException e)
		{
			throw new StorageException(e);
		} catch (FPLibraryException e)
		{
			throw new StorageException(e);
		}
	}
}
