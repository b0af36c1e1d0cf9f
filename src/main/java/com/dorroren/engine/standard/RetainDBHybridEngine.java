/*
 * Writes document blobs as files through ArchiveFile, then records each document through the
 * database engine, and reads blobs back from whichever partition holds them. With a fixed archive
 * path given at construction, every operation works under that path. Otherwise new blobs go to the
 * most recent partition and reads scan the partition list from PartitionCache. archiveEmail
 * decides whether a blob needs writing, newArchiveFile and existingArchiveFile pick the file
 * location, and the read methods delegate to the chosen ArchiveFile.
 */
package com.dorroren.engine.standard;

import com.dorroren.caching.PartitionCache;
import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.dao.Partition;
import com.dorroren.engine.DBStorageEngine;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.engine.RetainDBStorageEngine;
import com.dorroren.engine.StorageEngine;
import com.dorroren.perf.Performance;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.ArchiveResult;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.archive.StorageException;
import com.pelvidex.archive.StorageInfo;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

/**
 * The standard engine: blobs are files (XML header + compressed body) in the storage
 * partitions of PartitionCache, written through ArchiveFile; the message goes to the database.
 * With an archive path given, the partitions are bypassed and that path is used.
 */
public class RetainDBHybridEngine extends StorageEngine {

    private static final MNLogger logger = MNLoggerImpl.getMNLogger(RetainDBHybridEngine.class);
    private static final Performance perfTL = Performance.createInstance();

    private final DBStorageEngine dbEngine;
    /**
     * Null in partition mode; only the second constructor sets it.
     */
    private final String archivePath;

    public RetainDBHybridEngine(DBStorageEngine dbEngine) {
	this.dbEngine = dbEngine;
	this.archivePath = null;
    }

    public RetainDBHybridEngine(String archivePath, RetainDBStorageEngine dbEngine) {
	this.dbEngine = dbEngine;
	this.archivePath = archivePath;
    }

    @Override
    public ArchiveResult archiveEmail(StorageConfig scfg, ASDoc asDoc, InputStream is, StorageInfo storageInfo)
	    throws StorageException {
	Properties meta = asDoc.getMeta();
	String docHash = asDoc.getHash();
	boolean instanceExists = "true".equals(meta.getProperty("instanceExists"));
	boolean checked = "yes".equals(meta.getProperty("checked"));
	// A caller's "instance exists" flag is trusted only when the document is marked checked.
	// Otherwise it is verified against storage, and the verified answer is written back into the
	// metadata for later steps.
	if (instanceExists && !checked) {
	    instanceExists = getInstanceExists(scfg, docHash);
	    meta.setProperty("instanceExists", "" + instanceExists);
	}

	// The blob is written only when it is absent and storing is enabled; the database record below
	// is made in every case.
	if (!instanceExists && storageInfo.isStoreData()) {
	    if (logger.isDebugEnabled()) {
		logger.debug("receiving document " + asDoc.getFileName() + " hash:" + docHash);
	    }
	    if (EngineGlobals.PERFORMANCE_COUNTER) {
		perfTL.start("fileArchive");
	    }
	    // XML export is on only when the config is an ASConfig with export switched on; other
	    // config types never export.
	    boolean writeXML = (scfg instanceof ASConfig) && ((ASConfig) scfg).isExportXML();
	    try {
		newArchiveFile(docHash).addDocument(asDoc, is, writeXML);
	    } catch (IOException e) {
		throw new StorageException(e);
	    }
	    if (EngineGlobals.PERFORMANCE_COUNTER) {
		perfTL.stop("fileArchive");
	    }
	} else if (logger.isTraceEnabled()) {
	    logger.trace("skipping blob of " + asDoc.getFileName() + " hash:" + docHash
		    + (instanceExists ? " (instance exists)" : " (store data is off)"));
	}
	return dbEngine.dbStore(asDoc, docHash, storageInfo);
    }

    /**
     * The file a new blob is written to: the given archive path or the newest partition.
     */
    private ArchiveFile newArchiveFile(String hash) {
	if (archivePath != null) {
	    return new ArchiveFile(hash, archivePath, getStorageType());
	}
	return new ArchiveFile(hash, ArchiveFile.STORE_IN_MOST_RECENT_PARTITION, getStorageType());
    }

    /**
     * The file of an existing blob: the given archive path, or the first partition holding it
     * (the newest partition when none does).
     */
    private ArchiveFile existingArchiveFile(String hash) {
	if (archivePath != null) {
	    return new ArchiveFile(hash, archivePath, getStorageType());
	}
	List<Partition> partitions = PartitionCache.getInstance().getPartitionList(getStorageType());
	if (partitions != null) {
	    // Partitions are checked in list order and the first one holding base/h0h1/h2h3/<hash>.dat
	    // wins, e.g. hash "abcd99" is looked for at <partition>/ab/cd/abcd99.dat.
	    for (Partition partition : partitions) {
		String path = partition.getPath();
		if (new File(ArchiveFileBase.getDocIdPath(path, hash) + hash + ".dat").exists()) {
		    return new ArchiveFile(hash, path, getStorageType());
		}
	    }
	}
	// When no partition holds the file, the most recent partition is used, so reads of a missing
	// blob are sent there.
	return new ArchiveFile(hash, ArchiveFile.STORE_IN_MOST_RECENT_PARTITION, getStorageType());
    }

    @Override
    public InputStream getCompressedDocument(StorageConfig scfg, String docID) throws StorageException {
	try {
	    return existingArchiveFile(docID).getDocument();
	} catch (IOException e) {
	    throw new StorageException(e);
	}
    }

    @Override
    public void getCompressedDocument(StorageConfig scfg, String docID, OutputStream os) throws StorageException {
	try {
	    existingArchiveFile(docID).getDocument(os);
	} catch (IOException e) {
	    throw new StorageException(e);
	}
    }

    @Override
    public ASDoc getDocumentInfo(StorageConfig scfg, String docID) throws StorageException {
	try {
	    return existingArchiveFile(docID).getDocumentInfo();
	} catch (IOException e) {
	    throw new StorageException(e);
	}
    }

    @Override
    public boolean getInstanceExists(StorageConfig scfg, String docID) throws StorageException {
	// Existence checks and deletes go through newArchiveFile, not the partition scan; the flag
	// passed is false for a fixed archive path and true otherwise.
	if (archivePath != null) {
	    return newArchiveFile(docID).getInstanceExists(false);
	}
	return newArchiveFile(docID).getInstanceExists(true);
    }

    @Override
    public boolean deleteDocument(StorageConfig scfg, String docID) throws StorageException {
	if (archivePath != null) {
	    return newArchiveFile(docID).deleteDocument(false);
	}
	return newArchiveFile(docID).deleteDocument(true);
    }

    @Override
    public void init(StorageConfig scfg) {
	logger.info("Standard engine started" + (archivePath != null ? " on " + archivePath : ""));
    }

    @Override
    public void destroy(StorageConfig scfg) {
	logger.info("Standard engine stopped");
    }

    @Override
    public String getStorageType() {
	return "standard";
    }

    @Override
    public StorageConfig newStorageConfig() {
	return StorageConfigFactory.getConfig(getStorageType());
    }
}
