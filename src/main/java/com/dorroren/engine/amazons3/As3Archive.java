package com.dorroren.engine.amazons3;

import com.dorroren.exceptions.TransientRetainServerException;
import com.dorroren.io.StreamUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.StorageException;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;

public class As3Archive {
	//vars
	private static final MNLogger log = MNLoggerImpl.getMNLogger(As3Archive.class);

	// maintained to let us have access to pieces of information about the whole overall
	// document, such as its hash
	private ASDoc asDoc = null;
	private As3Service as3Service = null;
	private final As3Config as3Config;

	//constructors
	/**
	 * Constructs an object that will allow one to store, retrieve, delete, and
	 * find out information about a document in AS3.
	 *
	 * @param as3Cfg configuration data on AS3 on which the document and/or metadata exists
	 * @param asDoc Instance of ASDoc containing metadata on the document and 
	 * that can be used to call other methods 
	 * 
	 * @throws S3ServiceException thrown when the Amazon S3 service cannot be obtained
	 */
	public As3Archive(As3Config as3Cfg, ASDoc asDoc) throws S3ServiceException {
		this(as3Cfg, asDoc, 0); // by default, leave document around forever
	} // As3Archive/2


	public As3Archive(As3Config as3Cfg, ASDoc asDoc, int days) throws S3ServiceException {
		// 0 means no retention. Otherwise this is an absolute time in epoch seconds. For example,
		// days = 30 gives now + 2,592,000. The 24L keeps the multiplication in long.
		long seconds = 0;

		if (days > 0) { // time period requested?
			seconds = System.currentTimeMillis() / 1000;
			seconds += days * 24L * 60 * 60; // days as a long
		}

		// now we truly have days in seconds, and will pass this off to our
		// AS3 inner objects

		this.asDoc = asDoc;
		as3Service = As3Service.getAs3Service(as3Cfg);
		as3Config = as3Cfg;

		setUpASDoc(asDoc, seconds);
	} // As3Archive/3

	// this lets the caller specify the absolute time (in seconds) at which
	// the document is to be removed
	public As3Archive(As3Config as3cfg, ASDoc asDoc, long seconds) throws S3ServiceException {
		this.asDoc = asDoc;
		as3Config = as3cfg;
		as3Service = As3Service.getAs3Service(as3cfg);
		setUpASDoc(asDoc, seconds);
	} // As3Archive()

	/**
	 * The file name is the hash plus ".dat". The URL appends "." and the service URL to that name.
	 */
	private void setUpASDoc(ASDoc asDoc, long seconds) {
		final String documentName = documentNameConstructor();

		asDoc.setFileName(documentName);
		asDoc.setURL(documentName + "." + as3Service.getAmazonS3URL());
		asDoc.setRetention(seconds);
	} // setUpASDoc/2

	//methods

	/**
	 * Takes a ASDoc document (specified with an InputStream), reads in the
	 * document and stores it to Amazon S3 (using the method called putObject).
	 * After an InputStream is passed in, it is NOT the responsibility of the
	 * caller to worry about closing the stream or freeing the resources
	 * associated with it. However, we do, whenever we can, before we return
	 * to the caller, make a good attempt at closing the stream.
	 * 
	 * @throws IOException is thrown when the request cannot be completed;
	 * it may be retriable by the caller.
	 */
	public void storeDocument(InputStream is)
	    throws StorageException, TransientRetainServerException,
	    IOException {
		long length = 0L;
		final ASDoc asdoc = this.asDoc;
		final String doc = documentNameConstructor();
		InputStream pis = null;
		final S3Service service = as3Service.getService();
		final S3Bucket bucket = as3Service.getBucket();
		As3LargeFile largeFile = null;

		// all of the hard work of transforming an ASDoc (super instance)
		// into an S3Object has to be done here, within the boundary
		// rule of this class.
		
		log.info("storeDocument(): "+doc);
		try {
			final S3Object object = new S3Object(doc);
			
			As3Metadata.asDocToMetaData(object, asdoc);

			length = asdoc.getCompressedSize();
			// A zero-length document is stored as a 7-byte placeholder. retrieveDocument and
			// getDocumentInfo turn it back into an empty document.
			if (length == 0) { // zero-length documents are stored as a placeholder

				log.trace("This document is zero-length; creating "
				    + "a document containing \"Azzyzzx\"...");
				byte[] sevenBytes = "Azzyzzx".getBytes("US-ASCII");
				pis = new ByteArrayInputStream(sevenBytes);
				length = sevenBytes.length;

			} else if (length < As3Constants.PUT_THRESHOLD) {
				// Below PUT_THRESHOLD the stream is sent directly, with a buffer as large as the
				// compressed size.
				log.trace("storeDocument(): direct transfer of "
				    + "document to Amazon S3");

				// replace the var "is" with an equivalent "pis"
				pis = new BufferedInputStream(is, (int) length);

			} else {
				log.trace("storeDocument(): transferring stream "
				    + "contents via intermediate file to Amazon S3");
				
				// Larger documents are first spooled to an intermediate file and sent from there.
				largeFile = new As3LargeFile(is, asdoc.getHash());
				// replace the var "is" with an equivalent "pis"
				pis = largeFile.getInputStreamOnLargeFile();
			} // if the InputStream is sufficiently large to warrant pre-processing

			//store data
			object.setDataInputStream(pis);
			// The length is the compressed size from the ASDoc, or 7 for the placeholder, not a
			// count of the stream's bytes.
			object.setContentLength(length);
			object.setContentType(asdoc.getContentType());

			// a non-null object is returned upon a storeDocument() call, but
			// not something that would be of particular interest.
			service.putObject(bucket, object);
		} catch (S3ServiceException e1) {
			if (largeFile != null)
				log.trace("Failed to transfer stream contents " + "to intermediate file");

			log.info("Unable to store " + doc);
			analyzeAndThrowException(e1, "store");
			// if we return, then we failed to do an exception.  otherwise,
			// we will exit the method

			throw new StorageException(e1);

		} catch (IOException e3) {
			if (largeFile != null)
				log.trace("Failed to transfer stream contents " + "to intermediate file");
			log.info("Unable to store " + doc);
			throw new IOException(e3.getMessage());

		} finally {
			// The stream and the intermediate file are released on every path, including failures.
			StreamUtils.close(pis);
			if (largeFile != null)
				largeFile.closeLargeFile();
		}
	} // storeDocument/1

	/**
	 * Returns an InputStream to the document referenced by this instance's
	 * ASDoc. A stored placeholder for a zero-length document is returned as
	 * an empty stream. The caller is responsible for closing the returned
	 * stream.
	 */
	public InputStream retrieveDocument()
	    throws StorageException, TransientRetainServerException,
	    IOException {
		final String doc = asDoc.getFileName();
		final S3Service service = as3Service.getService();
		final S3Bucket bucket = as3Service.getBucket();
		S3Object object = null;

		log.info("retrieveDocument(): "+doc);
		InputStream is = null;
		try {
			object = service.getObject(bucket, doc);
			is = object.getDataInputStream();
		} catch (S3ServiceException e1) {
			log.info("Unable to retrieve " + doc);
			// For "retrieve" this call always throws, so a failed get never reaches the check
			// below.
			analyzeAndThrowException(e1, "retrieve");
			// the above call throws for a "retrieve"
		}

		// Every 7-byte object is read ahead. Only the exact placeholder becomes empty; any other
		// 7-byte content is served from the copied bytes, because the original stream has been
		// consumed.
		if (object != null && is != null && object.getContentLength() == 7L) {
			byte[] bytes = new byte[7];
			if (is.read(bytes) == 7) {
				if (new String(bytes, "US-ASCII").equals("Azzyzzx")) {
					bytes = new byte[0];
				}
				StreamUtils.close(is);
				is = new ByteArrayInputStream(bytes);
			} else {
				// should not happen
				log.warn("(unlikely:) Ouch! S3Object said this was 7 bytes long!");
			}
		}
		return is;
	} // retrieveDocument/0

	/**
	 * Deletes the document from AS3. Returns true, also when the document
	 * did not exist; other failures are logged but not thrown.
	 */
	public boolean deleteDocument()
	    throws StorageException, TransientRetainServerException,
	    IOException {
		final String doc = asDoc.getFileName();

		log.info("deleteDocument(): "+doc);

		try {
			final S3Service service = as3Service.getService();
			final S3Bucket bucket = as3Service.getBucket();
			service.deleteObject(bucket, doc);
		} catch (S3ServiceException e1) {
			// quiet our logging and exception handling if 404
			if (e1.getResponseCode() == 404) { // ERROR_404_NOT_FOUND
				log.warn("File didn't apparently exist " + doc);
				return true;
			} // else ...

			log.info("Unable to delete " + doc, e1);
			// For "delete" this only logs, so every other failure still returns true.
			analyzeAndThrowException(e1, "delete");
		}
		return true;
	} // deleteDocument/0

	public ASDoc getDocumentInfo(boolean getInstanceExists)
			throws StorageException, TransientRetainServerException,
			IOException {

		final String doc = asDoc.getFileName();
		ASDoc asdoc = null;

		log.info("getDocumentInfo(): " + doc);

		try {
			final S3Service service = as3Service.getService();
			final S3Bucket bucket = as3Service.getBucket();
			final S3Object object = service.getObjectDetails(bucket, doc);
			asdoc = As3Metadata.asDocFromMetaData(object, doc);
			// retrieveDocument returns the placeholder as an empty stream, so a read of 0 or -1
			// bytes identifies a zero-length document, and its sizes are reset to 0.
			if (asdoc.getSize() == 7) { // may be the placeholder of a zero-length document
				InputStream is = retrieveDocument();
				byte[] bytes = new byte[3];
				int i;
				try {
					i = is.read(bytes);
				} finally {
					StreamUtils.close(is);
				}
				if (i <= 0) {
					asdoc.setSize(0);
					asdoc.setCompressedSize(0);
					Properties meta = asdoc.getMeta();
					if (meta != null)
						meta.setProperty("compressedSize", "0");
				}
			}
		} catch (S3ServiceException e1) {
			// When getInstanceExists is set, a missing object gives null instead of an exception.
			if (getInstanceExists && e1.getResponseCode() == 404) { // NOT_FOUND
				return null;
			} // if

			log.info("Unable to get metadata (document info) for " + doc);
			analyzeAndThrowException(e1, "info");
		}

		return asdoc;
	} // getDocumentInfo/1

	// errors with HTTP status 500 and above during a store are thrown as
	// TransientRetainServerException so the caller can retry; errors during
	// a delete are only logged; everything else becomes an IOException.
	private final void analyzeAndThrowException(S3ServiceException e, String whence)
			throws TransientRetainServerException, IOException {
		int status = As3ErrorUtils.getErrorStatus(e);
		String filename = "(unknown filename)";
		String docHash  = "(unknown hash)";
		String code = As3ErrorUtils.getErrorCode(e);
		
		if (asDoc != null) {
			filename = asDoc.getFileName(); // for reference outside of method
			docHash  = asDoc.getHash();
		}

		final String msg = ": " + filename + " done. " + "hash: " + docHash;

		switch (status) {
		case -1: // the error did not come from Amazon
			log.debug("Error/exception returned from jets3t: " + e.toString());
			break;

		case 500: // InternalServerError
			log.debug("HTTP status 500 InternalError back from Amazon S3:"
			    + " retry this operation!");
			break;

		case 503: // Amazon is slowing us down
			log.debug("HTTP status 503 SlowDown back from Amazon S3:" + " slow down requests to Amazon!");
			break;

		default: // some other status
			if (status <= 399) {
				log.debug("Redirection shouldn't be the status in an S3" + " exception:\n"
				    + As3ErrorUtils.getErrorMessage(e));
				break;
			} // if [scope]

			if (log.isDebugEnabled()) { // [scope]
				log.debug("[" + As3ErrorUtils.getErrorStatusAsString(e) + "] "
				    + As3ErrorUtils.getErrorMessage(e));
			}
			break;			
		} // switch/status [scope]

		// Status -1 marks an error that did not come from Amazon, so the message is built from the
		// jets3t text instead.
		String error_msg = (status == -1)
			? ("jets3t: " + e.getMessage() + " " + msg)
			: ("Amazon S3: " + code + " (" + status + ") " + msg);
		// For example, a 503 during a store becomes TransientRetainServerException, a 503 during a
		// retrieve becomes IOException, and any status during a delete returns without throwing.
		if (status >= 500 && whence.equals("store"))
			throw new TransientRetainServerException(error_msg);
		if (!whence.equals("delete"))
			throw new IOException(error_msg);
	} // analyzeAndThrowException/2

	/**
	 * The same hash always maps to the same object name.
	 */
	public final String documentNameConstructor() {
		// the document name is the hash with a ".dat" extension
		return asDoc.getHash() + ".dat";
	} // documentNameConstructor/0
} // As3Archive
