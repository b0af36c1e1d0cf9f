package com.dorroren.engine.test;

import com.dorroren.caching.URILock;
import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.engine.DBStorageEngine;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.engine.StorageEngine;
import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.Service;
import com.dorroren.utils.XStreamHelper;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.ArchiveResult;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.archive.StorageException;
import com.pelvidex.archive.StorageInfo;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple Engine that writes to a file (may not use StorageConfig) 
 */
public class SimpleFileEngine extends StorageEngine {
	private static final MNLogger logger = MNLoggerImpl.getMNLogger(SimpleFileEngine.class);
	private final File file;
	private final boolean overWriteExisting;
	private final boolean suppressXML;
	private final DBStorageEngine dbEngine;

	
	/**
	 * Reads the path and overwrite flag from config/storageconfig. An empty or missing path leaves
	 * file null, which getAppropriateFile rejects and getInstanceExists reports as absent.
	 */
	public SimpleFileEngine(final DBStorageEngine dbEngine) {
		this(Service.hasLength(EngineGlobals.safeReturnString("config/storageconfig", "file.test.path", null))?
				new File(EngineGlobals.safeReturnString("config/storageconfig", "file.test.path", null)):null,
				EngineGlobals.getBundleMisc("config/storageconfig", "file.test.override"), dbEngine);
	}

	/**
	 * 
	 * @param file - file can be a directory or an actual file.  
	 * If file is a directory, it will be used.... 
	 * @param override
	 */
	public SimpleFileEngine(final File file, final boolean override,final DBStorageEngine dbEngine) {
		this(file,override,false,dbEngine);
	}

	/**
	 * 
	 * @param file - file can be a directory or an actual file.  
	 * If file is a directory, it will be used.... 
	 * @param override - override files that are there
	 * @param suppressXML - don't store the xml header in a file
	 */
	public SimpleFileEngine(final File file, final boolean override, final boolean suppressXML,final DBStorageEngine dbEngine) {
		this.file = file;
		overWriteExisting = override;
		this.suppressXML = suppressXML;
		this.dbEngine = dbEngine;
	}


	@Override
	public ArchiveResult archiveEmail(StorageConfig storageConfig,final ASDoc asDoc, InputStream is,StorageInfo storageInfo)
	throws StorageException {
		final String docHash = asDoc.getHash();
		logger.trace("Begin archive email ..." + docHash);
		final File data = getAppropriateFile(file, docHash);
		// The metadata file sits next to the blob as "<data path>.xml", for example
		// dir/abc.dat.xml. getDocumentInfo and deleteDocument derive the same name.
		final File xmlHeaderFile = new File(data.getAbsolutePath() + ".xml");
		OutputStream fos = null;
		
		// With store data off, no file is written, but the record still goes to dbStore.
		if(!storageInfo.isStoreData()) {
			logger.info("Store data flag off, blob won't be stored");
		}else 
		try {
			boolean skipme = false; // check if there is file there 
			// An existing blob is kept when overwrite is off, and the record is still passed to
			// dbStore.
			if(data.exists()) {
				if(!overWriteExisting) {
					logger.debug("File already there, and override not permitted...will skip");
					skipme = true;
				}else {
					// delete existing file
					logger.trace("Delete existing: " + data.delete());
				}
			}
			if(!skipme) {  // Didn't skip
				// The lock is keyed by the data path and retried for up to 60 s (60*1000 ms).
				// Failing to get it surfaces as a StorageException.
				final boolean gotLock = URILock.reserveURIWithRetry(data.getPath(), 60*1000);
				if(!gotLock) throw new IOException("Couldn't get the lock on the file");
				if(!suppressXML) {
					// The old XML is removed before the new blob is written, so a failed copy
					// leaves no earlier metadata beside the new data.
					if(xmlHeaderFile.exists()) {
						if(!xmlHeaderFile.delete()) {
							logger.warn("Couldn't delete" + xmlHeaderFile);
						}
					}
				}
				fos = new BufferedOutputStream(new FileOutputStream(data));
				final SStreamer str = new SStreamer();
				str.copy(is, fos);
				// The stream must deliver exactly the compressed size. Fewer or more bytes fail
				// the archive.
				if(str.getCount() != asDoc.getCompressedSize()) {
					throw new IOException("The copied bytes count doesn't match the expected size: " 
							+ str.getCount() + " - " + asDoc.getCompressedSize());
				}
				// Closed before the XML is written, so the blob is complete on disk first.
				StreamUtils.close(fos);
				// write the xml header document
				if(!suppressXML) {
					XStreamHelper.toXMLFile(asDoc, xmlHeaderFile.getAbsolutePath());
				}
			}
		} catch(Exception e) {
			// Any failure here, including the lock and the size check, becomes a StorageException,
			// and dbStore is not reached.
			throw new StorageException(e);
		} finally {
			StreamUtils.close(fos);
			StreamUtils.close(is);
			URILock.releaseURI(data.getPath());
			logger.info("End archive email blob..." + docHash);
		}
		// Reached when the blob was written, skipped as existing, or not stored at all.
		return dbEngine.dbStore(asDoc,docHash,storageInfo);
	}

	/**
	 * Returns the data file for the hash: a file inside base if base is a directory, otherwise base itself.
	 * @param base
	 * @param hash
	 * @return
	 * @throws StorageException if no file is configured
	 */
	private File getAppropriateFile(File base, String hash) throws StorageException {
		// This checks the field, not base; every caller passes the field.
		if(this.file == null) throw new StorageException(new IOException("File not set"));
		// A directory holds one file per hash as "<hash>.dat". Otherwise every hash maps to the
		// same single file.
		if(base.isDirectory()) {
			return new File(base,hash + ".dat");
		}
		return base;
	}

	/** The stored blob as written: the compressed part; StorageEngine.getDocument uncompresses it. */
	private InputStream getStoredDocument(StorageConfig storageConfig,String docID) throws StorageException {
		InputStream is = null;
		try {
			is = new FileInputStream(getAppropriateFile(file,docID));
		} catch(Exception e) {
			throw new StorageException(e);
		}
		return is;
	}

	@Override
	public boolean getInstanceExists(StorageConfig storageConfig,String docID) throws StorageException {
		// With no file configured this reports absent instead of throwing.
		return this.file == null?false:getAppropriateFile(file,docID).exists();
	}


	@Override
	public ASDoc getDocumentInfo(StorageConfig storageConfig,String docId) throws StorageException {
		// No XML file is written when suppressed, so there is nothing to read.
		if(suppressXML) throw new StorageException(new IOException("XML storage was turned off"));
		try {
			return (ASDoc) XStreamHelper.fromXMLFile(ASDoc.class, getAppropriateFile(file,docId).getAbsolutePath() + ".xml");
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public boolean deleteDocument(StorageConfig storageConfig,String hash) throws StorageException {
		if(file !=null){      
			// A missing blob counts as deleted, even if its XML file is still there.
			if(!getAppropriateFile(file,hash).exists()) {
				logger.debug("Blob gone. Return true");
				return true;
			}
			final File data = getAppropriateFile(file,hash);
			final File xmlHeaderFile = new File(data.getAbsolutePath() + ".xml");
			// The result is true if either file was removed, and false only when both deletes
			// fail.
			boolean deleted = xmlHeaderFile.delete(); // do the XML file first, then the dat
			deleted |= data.delete();
			return deleted;
		}
		return true;
	}

	@Override
	public void destroy(StorageConfig storageConfig) {
		logger.info("File test engine destroyed -- you may want to clean up the archive directory before running again. ");
	}

	@Override
	public void init(StorageConfig storageConfig) {
		logger.info("File test engine started");
	}


	@Override
	public InputStream getCompressedDocument(StorageConfig storageConfig,final String docID) throws StorageException {
		// Only this overload requires ASConfig; the stream-copying one does not check.
		if(!(storageConfig instanceof ASConfig))
			throw new UnsupportedOperationException("StorageConfig must be of Type ASConfig");
		return getStoredDocument(storageConfig,docID);
	}

	@Override
	public void getCompressedDocument(StorageConfig storageConfig,
			String docId, OutputStream os) throws StorageException {
		InputStream is = getStoredDocument(storageConfig,docId);
		try {
			new SStreamer().copy(is,os);
		} catch (IOException e) {
			throw new StorageException(e);
		} finally {
			StreamUtils.close(is);
		}
		
	}


	@Override
	public String getStorageType() {
		return "file";
	}


	@Override
	public StorageConfig newStorageConfig() {
		return StorageConfigFactory.getConfig("file");
	}

}
