/*
 * Serves small blobs stored as entries inside zip files. Each container maps to a zip file under
 * config.getSmallBlobArchivePath(), and a blob is the entry named after its hash plus ".dat".
 * getFullInputStreamFromBlob is the one path to the bytes: getASDocFromBlob parses an XML header
 * from them, getInputStreamFromBlob extracts the compressed blob, and exists treats any successful
 * read as presence. store always throws, and removal deletes the container's entire zip file
 * rather than one entry.
 */
package com.dorroren.datastore.blob;

import com.dorroren.datastore.exceptions.BlobStoreException;
import com.dorroren.datastore.interfaces.BlobStore;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.datastore.model.DataStoreContainer;
import com.dorroren.datastore.model.DataStoreReference;
import com.dorroren.engine.standard.ArchiveFile;
import com.dorroren.io.StreamUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SmallBlobStore implements BlobStore {
	
	private final static MNLogger logger = MNLoggerImpl.getMNLogger(SmallBlobStore.class);
	
	private final DataStoreConfiguration config;
	
	public SmallBlobStore(DataStoreConfiguration config) {
		this.config = config;
	}
	
	public ASDoc getASDocFromBlob(DataStoreReference reference, DataStoreContainer container) throws BlobStoreException {
		InputStream is = null;
		try {
			is = getFullInputStreamFromBlob(reference, container);
			// The ArchiveFile is built with nulls only to reach its header parsing. The stream is
			// closed in finally whether parsing succeeds or fails.
			return new ArchiveFile(null, null, null).readXMLHeader(is);
		} finally {
			StreamUtils.close(is);
		}
	}

    public InputStream getFullInputStreamFromBlob(DataStoreReference reference, DataStoreContainer container) throws BlobStoreException {
	    	File base = new File(config.getSmallBlobArchivePath());
	    	// The container path is resolved against the small-blob base, so base /data/small and
	    	// container path c1/x.zip give /data/small/c1/x.zip.
	    	File zipFile = new File(base, container.getPath());
	    	logger.trace("Retrieve this item: " + reference.getHash() + " " + " from " + zipFile);
	    	try {
	    		// A reference with hash abc123 is read from entry abc123.dat. A missing zip or
	    		// entry surfaces as BlobStoreException.
	    		return new ReadZipFile().readFile(zipFile, reference.getHash() + ".dat");
    		} catch (IOException e) {
    			throw new BlobStoreException(e);
    		}
	}

	public InputStream getInputStreamFromBlob(DataStoreReference reference, DataStoreContainer container, boolean decompress) throws BlobStoreException {
		InputStream is = null;
		try {
			is = getFullInputStreamFromBlob(reference, container);
			// The whole zip entry is read into memory first, then ArchiveFile extracts the
			// compressed blob from it. IOExceptions from either step become BlobStoreException.
			return new ArchiveFile(null, null, null).extractCompressedBlob(is, false);
		} catch (IOException e) {
			throw new BlobStoreException(e);
		}
	}

	public boolean removeBlobFromDisk(DataStoreReference reference, DataStoreContainer container) throws BlobStoreException {
		File base = new File(config.getSmallBlobArchivePath());
    	File zipFile = new File(base, container.getPath());
    	// Returns false when the container's zip is missing, logging the case at debug level.
    	if (!zipFile.exists()) {
    		logger.debug(zipFile + " does not exist, hence " + reference + " will not be removed");
    		return false;
    	}
    	// Deletes the whole zip file, which removes every blob held in that container, not just
    	// this reference.
    	boolean result = zipFile.delete();
    	if (!result) {
    		logger.debug("the file " + zipFile + " couldn't be removed.");
    	}
    	return result;
	}

	public void store(InputStream is, ASDoc asDoc, DataStoreReference reference, DataStoreContainer container) throws BlobStoreException {
		// Writing small blobs is not handled by this store; every call fails.
		throw new BlobStoreException("Not supported");
	}

	/**
	 * Presence is tested by reading the entire entry into memory. Any BlobStoreException, whether
	 * for a missing zip, a missing entry or an I/O failure, yields false and is logged at debug
	 * level.
	 */
	public boolean exists(DataStoreReference reference, DataStoreContainer container) throws BlobStoreException {
		InputStream is = null;
		boolean result = false;
		try {
			is = getFullInputStreamFromBlob(reference, container);
			result = true;
		} catch (BlobStoreException e) {
			logger.debug(reference + " could not be found in " + container + ": " + e.getMessage());
			result = false;
		} finally {
			StreamUtils.close(is);
		}
		return result;
	}
}
