package com.dorroren.engine.test;

import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.dao.RTNDocument;
import com.dorroren.engine.StorageEngine;
import com.dorroren.io.NullOutputStream;
import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.ArchiveResult;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.archive.StorageException;
import com.pelvidex.archive.StorageInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

/**
 * This is a debug/test engine that doesn't actually do anything
 */
public class NullEngine extends StorageEngine {
	/** String to be returned for any retrieves with this engine */
	private static final String TEST_MESSAGE = "NULLENGINE: The null engine was called and you asked for docID={0}";
	/** The return value you want for archiveEmail() calls within this engine */
	private ArchiveResult archiveResult = new ArchiveResult(1,null,null);
	/** The return value you want for deleteDocument() calls within this engine */
	private boolean deleteResponse = false;
	@Override
	public ArchiveResult archiveEmail(StorageConfig storageConfig,
			ASDoc asDoc, InputStream is,StorageInfo storageInfo) throws StorageException {
		try {
			// Reads the whole input and discards it, so the caller's stream ends up fully
			// consumed; the stream is not closed here.
			new SStreamer().copy(is, new NullOutputStream());
		} catch (IOException e) {
			throw new StorageException(e);
		}
		// Every call returns this same ArchiveResult instance.
		return archiveResult;
	}


	/** What do you want getInstanceExists to return? */
	private boolean getInstanceResponse =  false;
	
	/**
	 * @return boolean value assigned to getInstanceResponse
	 */
	@Override
	public boolean getInstanceExists(StorageConfig storageConfig,String docID) throws StorageException {
		return getInstanceResponse;
	}

	/**
	 * @return an ASDoc with only the zid set
	 */
	@Override
	public ASDoc getDocumentInfo(StorageConfig storageConfig, String docId)
			throws StorageException {
		ASDoc asDoc = new ASDoc();
		// Only the zid is set; every other field keeps its ASDoc default.
		asDoc.setZid("NullEngine");
		return asDoc;
	}

	/**
	 * @return a byte array input stream of the TEST_MESSAGE
	 */
	@Override
	public InputStream getDocument(StorageConfig storageConfig, String docID) throws StorageException {
		// A null docID is formatted as the text "null".
		String response = MessageFormat.format(TEST_MESSAGE, docID);
		// Encoded with the platform default charset.
		return new ByteArrayInputStream(response.getBytes());
	}

	/**
	 * @return value assigned to deleteResponse
	 */
	@Override
	public boolean deleteDocument(StorageConfig storageConfig, String docID) throws StorageException {
		return deleteResponse;
	}

	/**
	 * This engine holds nothing to set up or release.
	 */
	@Override
	public void destroy(StorageConfig storageConfig) {}

	@Override
	public void init(StorageConfig storageConfig) {}

	/**
	 * @return a new ByteArrayInputStream whose contents are the TEST_MESSAGE compressed
	 */
	@Override
	public InputStream getCompressedDocument(StorageConfig storageConfig,String docID) throws StorageException {
		InputStream is = getDocument(storageConfig,docID);
		SStreamer ss = new SStreamer();
		// The whole compressed message is built in memory before it is returned.
		ss.setCompress(true);
		ByteArrayOutputStream tempBaos = new ByteArrayOutputStream();
		try {
			ss.copy(is, tempBaos);
		} catch (IOException e) {
			throw new StorageException(e);
		}
		InputStream zippedIS = new ByteArrayInputStream(tempBaos.toByteArray());
		return zippedIS;
	}

	@Override
	public void setDocument(RTNDocument doc) {}


	@Override
	public String getStorageType() {
		return "null";
	}


	@Override
	public StorageConfig newStorageConfig() {
		// Uses the same "null" key that getStorageType returns.
		return StorageConfigFactory.getConfig("null");
	}


	@Override
	public void getCompressedDocument(StorageConfig storageConfig,
			String docId, OutputStream os) throws StorageException {
		InputStream is = null;
		try {
			is = getCompressedDocument(storageConfig,docId);
			SStreamer ss = new SStreamer();
			// The content is already compressed, so bytes are copied through unchanged.
			ss.setCompress(false);
			ss.setDecompress(false);
			ss.copy(is, os);
		}catch(IOException e) {
			throw new StorageException(e);
		} finally {
			// Both streams are closed even on failure, including the caller's os.
			StreamUtils.close(is);
			StreamUtils.close(os);
		}
		
	}

	public void getDocument(StorageConfig storageConfig, String docID,
			OutputStream os) throws StorageException {
		// Unlike the compressed variant, neither stream is closed here.
		InputStream is = getDocument(storageConfig,docID);
		try {
			new SStreamer().copy(is,os);
		} catch (IOException e) {
			throw new StorageException(e);
		}
		
	}
	
	
}
