/*
 * Performs the HTTP requests for one document against the archive server: store, fetch, delete,
 * metadata lookup and existence check. Each constructor writes a retention time and a base URL
 * onto the document object. Each request method then passes that object to a new HTTP helper for
 * that call and maps the reply status. Statuses of 400 or more go through throwError, except that
 * 409 on store and 404 on delete or existence count as normal results. One HTTP connection manager
 * for the whole process is held statically behind a lock, and getClient needs it set unless the
 * manager is turned off.
 */
package com.dorroren.engine.hcap;

import com.dorroren.exceptions.TransientRetainServerException;
import com.dorroren.http.ApacheHttpManager;
import com.dorroren.io.StreamUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.StorageException;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;

public class HcapArchive {

	private static final MNLogger logger = MNLoggerImpl
			.getMNLogger(HcapArchive.class);
	
	// When running JUnit tests, the parent directories are also cleaned up
	// after a document is deleted.
	private static boolean junitEnable = false;
	
	// If true, getClient() returns a plain client instead of one from the
	// connection manager.
	private static boolean turnOffConnectionManager = false;

	// manager is shared so it's static. Guard it with sync_manager.
	private static ApacheHttpManager manager = null;

	/**
	 * The document this archive acts on; the constructors change it in place, so the caller's
	 * object gets the retention and URL as well.
	 */
	private ASDoc asDoc = null;

	/**
	 * Uses zero retention days, so the retention is set to 0 rather than to a future time.
	 */
	public HcapArchive(HcapConfig cfg, ASDoc asDoc) {
		this(cfg, asDoc, 0);
	}

	private final void setupHcapArchive(HcapConfig hcapCfg, ASDoc asDoc,
			long seconds_utc) {
		asDoc.setRetention(seconds_utc);
		String protocol = hcapCfg.getProtocol();
		String hostname = hcapCfg.getHostname();
		int port = hcapCfg.getPort();
		if (port > 0) {
			asDoc.setURL(protocol + "://" + hostname + ":" + port);
		} else {
			asDoc.setURL(protocol + "://" + hostname);
		}
	}

	/**
	 * Turns a day count into an absolute expiry in epoch seconds; zero or negative days leave the
	 * retention at 0.
	 */
	public HcapArchive(HcapConfig hcapCfg, ASDoc asDoc, int days) {
		long seconds = 0;
		if (days > 0) {
			seconds = System.currentTimeMillis() / 1000; // utc seconds
			// The long literals keep the product in 64 bits; for example, 7 days adds 7 * 86400 =
			// 604800 seconds to the current time.
			seconds += days * 24l * 60l * 60l;
		}
		setupHcapArchive(hcapCfg, asDoc, seconds);
		this.asDoc = asDoc;
	}

	/**
	 * Takes an expiry that is already absolute, in epoch seconds, and applies it unchanged.
	 */
	public HcapArchive(HcapConfig hcapCfg, ASDoc asDoc, long seconds) {
		setupHcapArchive(hcapCfg, asDoc, seconds);
		this.asDoc = asDoc;
	}

	/**
	 * Always throws. A 503 is raised as TransientRetainServerException and any other status as
	 * IOException. The message holds the document's file name and hash when a document is set, and
	 * placeholder text otherwise.
	 */
	private final void throwError(int statusCode) throws IOException, TransientRetainServerException {
		String code = HcapHttpResponse.httpStatusToString(statusCode);
		String filename = "(unknown filename)";
		String docHash = "(unknown hash)";
		if (asDoc != null) {
			filename = asDoc.getFileName();
			docHash = asDoc.getHash();
		}
		String msg = ": " + filename + " done. hash: " + docHash;
		if (logger.isDebugEnabled()) {
			logger.debug(" throwing error! " + msg);
		}
		if (statusCode == 503) {
			throw new TransientRetainServerException("HCAP: " +
					code + " " + msg);
		}
		else {
			throw new IOException("HCAP: " +
					code + " " + msg);
		}
	}

	/**
	 * The stream is closed in every case, even when the send throws, so the caller must not reuse
	 * it afterwards.
	 */
	public void storeDocument(InputStream is) throws IOException,
			StorageException, TransientRetainServerException {
		int statusCode = 0;
		HttpClientPut httpPut = new HttpClientPut();
		HcapHttpResponse response = null;
		try {
			response = httpPut.sendData(asDoc, is);
		} finally {
			StreamUtils.close(is);
		}
		statusCode = response.statusCode;
		// Statuses below 400 are success. A 409 means the object is already stored and only logs a
		// warning, so storing the same document twice does not fail.
		if (statusCode >= 400) {
			if (statusCode == 409) {
				// This document has already been stored -- pass.
				logger.warn("This document already exists!");
			} else {
				throwError(statusCode);
			}
		}
	}

	public InputStream retrieveDocument() throws IOException, TransientRetainServerException {
		int statusCode = 0;
		HttpClientGet httpGet = new HttpClientGet();
		HcapHttpResponse response = httpGet.sendData(asDoc);
		if ((statusCode = response.statusCode) >= 400) {
			throwError(statusCode);
		}

		// The caller must close the returned stream; closing it releases
		// the connection of the underlying method.

		final HttpMethodBase method = httpGet.getMethod();
		final InputStream is;
		
		try {
			is = method.getResponseBodyAsStream(); 
		}
		catch (IOException ioe) {
			// If the body cannot be opened, the connection is released here, because no wrapper
			// exists yet to do it.
			method.releaseConnection();
			throw ioe;
		}

		// Ties the connection's lifetime to the returned stream: close() closes the body and then
		// releases the connection, even when closing the body throws.
		return
			new FilterInputStream(is) {
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						method.releaseConnection();
					}
				}
			};
	}

	public boolean deleteDocument() throws IOException, TransientRetainServerException {
		int statusCode = 0;
		HttpClientDelete httpDelete = new HttpClientDelete();
		HcapHttpResponse response = null;
		response = httpDelete.sendData(asDoc);
		// A 404 counts as success, so deleting a document that is already gone still returns true.
		if (response.statusCode == 404) {
			logger
					.debug("Blob already gone. Will return true anyway");
			return true;
		}
		if ((statusCode = response.statusCode) >= 400) {
			throwError(statusCode);
		}
		
		// Only under JUnit, a second request removes the parent directories; failures there also
		// throw.
		if (junitEnable) {
			response = httpDelete.cleanupDirectories(asDoc);
			if ((statusCode = response.statusCode) >= 400) {
				throwError(statusCode);
			}	
		}
		
		// returns if document was deleted or if it returned some success code,
		// otherwise it explodes
		return response.statusCode < 400;
	}

	public ASDoc getDocumentInfo() throws IOException, TransientRetainServerException {
		int statusCode = 0;
		HttpClientGet get = new HttpClientGet();
		HcapHttpResponse response = null;

		// Metadata is read from its own path on the same base URL, and the returned document is
		// parsed from the reply.
		String url = asDoc.getURL();
		String metaPath = HcapHttpPathUtil.buildMetaDataPath(asDoc);
		response = get.sendData_metadata(url, metaPath);
		if ((statusCode = response.statusCode) >= 400) {
			throwError(statusCode);
		}
		return response.getASDoc();
	}

	public boolean getDocumentExists() throws IOException, TransientRetainServerException {
		int statusCode = 0;
		HttpClientHead head = new HttpClientHead();
		HcapHttpResponse response = null;
		String archPath = HcapHttpPathUtil.buildDataPath(asDoc);
		// A HEAD on the data path: 404 gives false, any other status of 400 or more throws, and
		// anything below 400 gives true.
		response = head.sendData(archPath);
		if (response.statusCode == 404)
			return false;
		if ((statusCode = response.statusCode) >= 400) {
			throwError(statusCode);
		}
		return true;
	}
	
	/**
	 * With the manager turned off, each call builds a new unmanaged client. Otherwise the shared
	 * manager must already be set, for example by the engine's init.
	 */
	public static HttpClient getClient() {
		return
			turnOffConnectionManager ? new HttpClient() : manager.getClient();
	}

	public void resetBasePath(String path) {
		asDoc.setBasePath(path);
	}
	
	public static void setJUnit(boolean enable) {
		junitEnable = enable;
	}
	
	public static void setTurnOffConnectionManager(boolean turnOff) {
		turnOffConnectionManager = turnOff;
	}
	
	private static final Object sync_manager = new Object();
	
	public static void setManager(ApacheHttpManager httpManager) {
		synchronized(sync_manager) {
			manager = httpManager;
		}
	}
		
	public static ApacheHttpManager getManager() {
		synchronized(sync_manager) {
			return manager;
		}
	}
	
	/**
	 * Shuts the manager down if one is present and clears the field in all cases, so setManager
	 * must run again before managed clients can be used.
	 */
	public static void shutdown() {
		synchronized(sync_manager) {
			if (manager != null) {
				manager.shutDown();
			}
			manager = null;
		}
				
	}

}
