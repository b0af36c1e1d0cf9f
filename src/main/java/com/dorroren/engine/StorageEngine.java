package com.dorroren.engine;

import com.dorroren.dao.RTNDocument;
import com.dorroren.dao.social.Document;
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
import java.util.zip.GZIPInputStream;

/**
 * Storage interface for AutoStore projects. Includes methods for retrieving ASDocuments
 * which must be implemented by implementors.
 */
public abstract class StorageEngine {

	private static final MNLogger logger = MNLoggerImpl.getMNLogger(StorageEngine.class);

	/**
	 * Starts as an empty Document, so subclasses do not see a null doc even if setDocument is
	 * never called.
	 */
	protected RTNDocument doc = new Document();

	/**
	 * Prepares this StorageEngine to handle the returned archive path. (Sets doc)
	 * @param document
	 */
	public void setDocument(RTNDocument document) {
		// A null argument is ignored and the previous doc stays in place. The stack dump is built
		// only at trace level because walking the stack is costly.
		if (document == null) {
			// For troubleshooting problems and preventing NPE
			// You would open with trace mode if you wanted to enable this
			if (logger.isTraceEnabled()) {
				logger.trace("Warning! An attempt to store a null Document was prevented");
				StringBuilder sb = new StringBuilder(1024);
				String ls = System.getProperty("line.separator");
				StackTraceElement[] ste = Thread.currentThread().getStackTrace();
				for (int i=0; i<ste.length; i++) {
					sb.append(ste[i].toString()).append(ls);
				}
				logger.trace(sb.toString());
			}
		} else {
			doc = document;
		}
	}
	
	public abstract void init(StorageConfig storageConfig);
	
	/**
	 * Retrieves a concrete {@link ASDoc}.
	 * @param storageConfig Configuration object created for the storage provider 
	 * @param uniqueId UniqueId for the instance to be retrieved
	 * @return {@link ASDoc} matching the retrieve uniqueId
	 * @throws StorageException If any error is encountered.
	 */
	public abstract ASDoc getDocumentInfo(StorageConfig storageConfig, String uniqueId) throws StorageException;
	
	/**
	 * Stores a new {@link ASDoc}.
	 * @param storageConfig Configuration object created for the storage provider
	 * @param ASDoc The {@link ASDoc} to be stored.
	 * @param inputStream The content to be stored
	 * @param storageInfo Storage information for the instance
	 * @return The result of the archive operation
	 * @throws StorageException If any error is encountered.
	 */
	public abstract ArchiveResult archiveEmail(StorageConfig storageConfig, ASDoc ASDoc, InputStream inputStream, StorageInfo storageInfo) throws StorageException;
	
	public abstract StorageConfig newStorageConfig();
	
	public abstract boolean getInstanceExists(StorageConfig storageConfig, String docID) throws StorageException;
	public abstract boolean deleteDocument(StorageConfig storageConfig, String docID) throws StorageException;
	public abstract String getStorageType();
	
	/**
	 * Must return gzip data, because getDocument wraps this stream in a GZIPInputStream.
	 */
	public abstract InputStream getCompressedDocument(StorageConfig storageConfig, String docID) throws StorageException;
	public abstract void getCompressedDocument(StorageConfig storageConfig, String docID, OutputStream os) throws StorageException;
	public abstract void destroy(StorageConfig storageConfig);
	
	
	/**
	 * A convenience wrapper around getCompressedDocument to allow clients access to uncompressed streams
	 * @param storageConfig Configuration object created for the storage provider
	 * @param docID Id for the instance to be retrieved
	 * @return InputStream containing the uncompressed data
	 * @throws StorageException If any error is encountered.
	 */
	public InputStream getDocument(StorageConfig storageConfig, String docID) throws StorageException {
		try {
			// The GZIPInputStream constructor reads the gzip header at once. Content that is not
			// gzip, or a failed read, therefore surfaces here as an IOException and is rethrown as
			// a StorageException.
			return new GZIPInputStream(getCompressedDocument(storageConfig, docID));
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}
