/*
 * Stores document bodies in the DataStore held by a DataStoreConfiguration and records each
 * document through a DBStorageEngine. Operations that read or write documents reject any other
 * StorageConfig with UnsupportedOperationException. archiveEmail writes the body only when storage
 * is enabled, but always calls dbStore. Deletions are queued on one static single-thread executor
 * shared by all instances. destroy lets that queue drain for up to 30 seconds and then closes the
 * compression and reaper tasks.
 */
package com.dorroren.datastore.client;

import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.datastore.exceptions.DataStoreException;
import com.dorroren.datastore.model.DataStoreBlobID;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.engine.DBStorageEngine;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.engine.StorageEngine;
import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.dorroren.perf.Performance;
import com.dorroren.utils.NamedThreadFactory;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SingleProcessStorageEngine extends StorageEngine {
	private final static MNLogger logger;
	private final static Performance perfTL;

	static {
		logger = MNLoggerImpl.getMNLogger(SingleProcessStorageEngine.class);
		perfTL = Performance.createInstance();
	}
    
	private final DBStorageEngine dbEngine;

    public SingleProcessStorageEngine(DBStorageEngine dbEngine) {
    	this.dbEngine = dbEngine;
    }
        
    @Override
	public ArchiveResult archiveEmail(StorageConfig scfg, ASDoc asDoc, InputStream is, StorageInfo storageInfo) throws StorageException {
		if(!(scfg instanceof DataStoreConfiguration)) {
			throw new UnsupportedOperationException("StorageConfig must be of Type DataStoreConfiguration");
		}
		DataStoreConfiguration config = (DataStoreConfiguration)scfg;
		String docHash = asDoc.getHash();
		// When storeData is false the body is skipped, but the database record below is still
		// written.
		if(storageInfo.isStoreData()) {
			if (logger.isDebugEnabled()) logger.debug("receiving document "+asDoc.getFileName()+" done. hash:"+docHash);
    		try {    	
    			if( EngineGlobals.PERFORMANCE_COUNTER ) {
    				perfTL.start("fileArchive");
    			}
	    		// The document hash serves as the blob key here and is also the value passed to
	    		// dbStore.
	    		config.getDataStore().add(is, new DataStoreBlobID(docHash), asDoc);
    			if( EngineGlobals.PERFORMANCE_COUNTER ) {
    				perfTL.stop("fileArchive");
    			}
	    	} catch (Exception e) {
	    		// Any failure while adding, not only DataStoreException, is wrapped in
	    		// StorageException.
	    		throw new StorageException(e);
	    	}
        } else {
        	if (logger.isTraceEnabled()) {
				logger.trace("skipping document storage because it is disabled: "+asDoc.getFileName()+" done. hash:"+docHash);
        	}            
        }
		return dbEngine.dbStore(asDoc, docHash, storageInfo);
	}

	@Override
	public void getCompressedDocument(StorageConfig storageConfig, String docId, OutputStream os) throws StorageException {
		InputStream is = getCompressedDocument(storageConfig, docId);
		SStreamer ss = new SStreamer();
		try {
			ss.copy(is, os);
		} catch (IOException e) {
			throw new StorageException(e);
		} finally {
			StreamUtils.close(is);
		}
	}

	@Override
	public boolean getInstanceExists(StorageConfig storageConfig, String docID) throws StorageException {
		if(!(storageConfig instanceof DataStoreConfiguration)) {
			throw new UnsupportedOperationException("StorageConfig must be of Type DataStoreConfiguration");
		}
		DataStoreConfiguration config = (DataStoreConfiguration)storageConfig;
		try {
			// DataStoreException from the lookup becomes StorageException. The same mapping is
			// used by getDocumentInfo and getCompressedDocument.
			return config.getDataStore().exists(new DataStoreBlobID(docID));
		} catch (DataStoreException ex) {
			throw new StorageException(ex);
		}
	}

	@Override
	public ASDoc getDocumentInfo(StorageConfig storageConfig, String docID) throws StorageException {
		if(!(storageConfig instanceof DataStoreConfiguration)) {
			throw new UnsupportedOperationException("StorageConfig must be of Type DataStoreConfiguration");
		}
		DataStoreConfiguration config = (DataStoreConfiguration)storageConfig;
		try {
			return config.getDataStore().info(new DataStoreBlobID(docID));
		} catch (DataStoreException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public InputStream getCompressedDocument(StorageConfig storageConfig, String docID) throws StorageException {
		if(!(storageConfig instanceof DataStoreConfiguration)) {
			throw new UnsupportedOperationException("StorageConfig must be of Type DataStoreConfiguration");
		}
		DataStoreConfiguration config = (DataStoreConfiguration)storageConfig;
		try {
			return config.getDataStore().get(new DataStoreBlobID(docID));
		} catch (DataStoreException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public boolean deleteDocument(final StorageConfig storageConfig, final String docID) throws StorageException {
		final DataStoreConfiguration config;
		// The type check runs before queuing, so a wrong configuration fails in the caller's
		// thread rather than in the background.
		if(!(storageConfig instanceof DataStoreConfiguration)) {
			throw new UnsupportedOperationException("StorageConfig must be of Type DataStoreConfiguration");
		} else {
			config = (DataStoreConfiguration)storageConfig;
		}
		// deletion runs in the background; the result is always reported as success
		exec.submit(new Runnable() {
			public void run() {
				try {
					config.getDataStore().delete(new DataStoreBlobID(docID));
				} catch (DataStoreException e) {
					// A failed delete is only logged, since the caller has already received true.
					logger.error("",e);
				}
			}
		});
		return true;
	}

	@Override
	public void init(StorageConfig cfg) {
		// Sets the JVM-wide security property controlling how long successful DNS lookups are
		// cached. It affects every lookup in the process, not just this engine's.
		Security.setProperty("networkaddress.cache.ttl" , "" + EngineGlobals.DNS_CACHE_SECONDS);
	}

	@Override
	public String getStorageType() {
		return "datastore_process";
	}

	@Override
	public StorageConfig newStorageConfig() {
		// Uses the same "datastore_process" type string that getStorageType returns.
		return StorageConfigFactory.getConfig("datastore_process");
	}
	
	/**
	 * Static, so every instance shares it. Once destroy shuts it down, later deletes from any
	 * instance are rejected with RejectedExecutionException.
	 */
	private static final ExecutorService exec = Executors.newSingleThreadExecutor(new NamedThreadFactory("SingleProcessDelete", false));

	@Override
	public void destroy(StorageConfig cfg) {
		// Queued deletes still run, but new ones are refused. If 30 seconds pass first, shutdown
		// carries on while the deletes may still be running.
		exec.shutdown();
		try {
			exec.awaitTermination(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.error("",e);
		}
		// cfg is cast without the instanceof check used elsewhere, so it must be a
		// DataStoreConfiguration. Compression is closed before the reaper, each in its own try so
		// one failure does not skip the other.
		try {
			((DataStoreConfiguration)cfg).getCompression().close();
		} catch (IOException e) {
			logger.error("",e);
		}
		try {
			((DataStoreConfiguration)cfg).getReaper().close();
		} catch (IOException e) {
			logger.error("",e);
		}
	}
}
