package com.dorroren.engine.copy;

import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.dao.social.Document;
import com.dorroren.engine.StorageEngine;
import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.archive.StorageException;
import com.pelvidex.archive.StorageInfo;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * manages the actual work of transferring a single doc from source to dest
 * 
 */
public class CopyDBEngine {	
	
	/**
	 * Copies one document at a time: source stream, then a temp file, then the target engine, then
	 * the updated Document identifiers.
	 */
	private static final MNLogger log = MNLoggerImpl.getMNLogger( CopyDBEngine.class );
	
	private final StorageEngine sourceEngine;
	private final StorageEngine targetEngine;
	/**
	 * Engines with the has_internal_uid capability keep their own id in the hash column and move
	 * the document hash to TagID.
	 */
	private final boolean sourceEngineMutates;
	private final boolean targetEngineMutates;
	private final StorageConfig sourceConfig;
	private final StorageConfig destinationConfig;
	private final CopyDBUtils utils;
	
	public CopyDBEngine(String source, String target, CopyDBUtils utils) {
		log.info("Begin CopyDBEngine construction");
		// Rejects null names before any engine is built or initialized.
		if( source == null || target == null ) {
			throw new IllegalStateException("Engine type names are invalid");
		}
		this.utils = utils;
		sourceEngine = utils.getNewStorageEngine(source,true);
		sourceConfig = utils.getNewStorageConfig(source, true);
		destinationConfig = utils.getNewStorageConfig(target, false);
		targetEngine = utils.getNewStorageEngine(target,false);
		log.info("Call init on storage engines");
		// Both engines are initialized here, so a configuration failure surfaces at construction
		// time.
		this.sourceEngine.init(this.sourceConfig);
		this.targetEngine.init(this.destinationConfig);
		this.sourceEngineMutates = StorageConfigFactory.hasCapability(StorageConfigFactory.Capability.has_internal_uid,sourceEngine.getStorageType());
		this.targetEngineMutates = StorageConfigFactory.hasCapability(StorageConfigFactory.Capability.has_internal_uid,targetEngine.getStorageType());
		log.info("Complete CopyDBEngine construction");
	}
    
    /**
     * Copies a document from source to destination, based on information stored in the passed in Document object.
     * 
     * The passed in Document will be modified to reflect any changes to the hashes depending on source engine and destination engine.
     * 
     * @param dbDoc a Document copied from the database, which contains document information that we need to get
     * @return true if the document has to be saved to the database, false if the information in it is still valid
     */
	public boolean copyDocument(Document dbDoc) throws StorageException {
		// The file passes through disk so the source stream is fully read and closed before the
		// target engine starts reading.
		InputStream is = null;
		ASDoc asDoc = null;
		StorageInfo info = null;

		String docHash = dbDoc.getHash();
		
		boolean result = false;		// by default, don't need to save to the database
		
		if( log.isTraceEnabled() ) {
			log.trace("copyDocument(): " + docHash);
		}
		File tempFile = null;
		try {
			tempFile = File.createTempFile( "migrate", "engine" );
			sourceEngine.setDocument(dbDoc);
			targetEngine.setDocument(dbDoc);
		
			// determine the relevant for both source and our new doc ids!
			String sourceDocID = dbDoc.getHash();
			
			// For a mutating source the real document hash is stored in TagID, so
			// sourceTrueDocumentHash below takes TagID instead of Hash.
			String sourceDBHash = dbDoc.getHash();
			String sourceDBTagID = dbDoc.getTagID();
			
			/** Here's the problem:
			 * Source for document is:
			 *   - Standard - Doc id 5mf4sljucr0gegr5giilh9tiv4, (blank tagid)
			 *   - Centera - Tag id <tagid14> (blank document id)
			 * 
			 * Source for database hash is:
			 *   - Standard - Doc Id 5mf4sljucr0gegr5giilh9tiv4 (blank TagID)
			 *   - Centera - engine randomly generates something
			 * 
			 * Destination for document is:
			 *   - Standard - Doc id 5mf4sljucr0gegr5giilh9tiv4, (blank tagid)
			 *   - Centera - Tag id <tagid456> (blank document id)
			 * 
			 * Destination for database hash is (this is what we want):
			 *   - Standard -  (blank hash) Doc Id 5mf4sljucr0gegr5giilh9tiv4 (blank TagID)
			 *   - Centera - Tag Id <tagid456> (blank hash) (Document Id (5mf4sljucr0gegr5giilh9tiv4))
			 */
			String sourceTrueDocumentHash = sourceEngineMutates ? sourceDBTagID : sourceDBHash;
			
			if(log.isDebugEnabled()) {
				log.debug("sourceDocID=" + sourceDocID + ", sourceDBHash=" + sourceDBHash + ", sourceDBTagID=" + sourceDBTagID + ", sourceTrueDocumentHash=" + sourceTrueDocumentHash );
				
			}
			
			// Get file from source engine
			
			// Populate an ASDoc and extract using that
			asDoc = this.getDocumentInfo( sourceEngine, sourceConfig, docHash );
			
			if( log.isTraceEnabled() ) {
				log.trace("AsDoc: " + asDoc);
			}
			
			if( asDoc == null ) {
				throw new StorageException( new IOException( "Document cannot be found" ) );
			}
			log.debug("Open file");
			is = sourceEngine.getCompressedDocument( sourceConfig, sourceDocID );
			
			if( is == null ) {
				throw new StorageException( new IOException( "Document doesn't exist" ) );
			}
			// The source stream is closed here. `is` is then reused for the temp file stream,
			// which the outer finally closes.
			OutputStream os = null;
			try {
				os = new BufferedOutputStream( new FileOutputStream( tempFile ) );
				new SStreamer().copy(is,os);
			}
			finally {
				StreamUtils.close(is);
				StreamUtils.close(os);
			}
			log.debug("Funneled to disk");

			info = new StorageInfo( "LocalAdmin",false,true );
			asDoc.setHash(sourceTrueDocumentHash);
			// A single space is the blank TagID. The same " " is used below, so a stored null or
			// "" never equals it and forces a save.
			asDoc.setTagID(" "); 
			asDoc.setDocID(sourceDocID); 
			// Now, use as doc to copy to destination engine
			log.debug("Copy to destination");
			
			if ((tempFile!=null) && tempFile.exists() && tempFile.canRead()) {
			    is = new BufferedInputStream( new FileInputStream( tempFile));
			}
			else {
			    throw new IOException (tempFile+" doesn't exist or cannot be read.");
			}
			targetEngine.archiveEmail(this.destinationConfig, asDoc, is, info );
			/*
			 *  Destination for document is:
			 *   - Standard - Doc id 5mf4sljucr0gegr5giilh9tiv4, (blank tagid)
			 *   - Centera - Tag id <tagid456> (blank document id)
			 * 
			 * Destination for database hash is (this is what we want):
			 *   - Standard hash (blank) - Doc Id 5mf4sljucr0gegr5giilh9tiv4 (blank tagid)
			 *   - Centera hash = <tagid456> - Tag Id tagid456 (blank hash) (Document Id (5mf4sljucr0gegr5giilh9tiv4))
			 *   
			 * Hash should be <tagid456> - Tag Id tagid456 (blank hash) (Document Id (5mf4sljucr0gegr5giilh9tiv4))
			 */
			
			String destTrueTagID = targetEngineMutates ? extractFromASDoc( asDoc ) : " ";				// sets it to something!
			// The document hash itself never changes; only the column it lives in does.
			String destTrueDocumentHash = sourceTrueDocumentHash;
			
			// Example: a mutating target returns id T for document hash H, so hash=T and tagID=H.
			// A non-mutating target gives hash=H and tagID=" ".
			String destDBHash = targetEngineMutates ? destTrueTagID : destTrueDocumentHash;
			String destDBTagID = targetEngineMutates ? destTrueDocumentHash : destTrueTagID;

			// if the tag id or hash identifiers have changed, tell the db to save the document
			if(!destDBTagID.equals( dbDoc.getTagID() ) || !destDBHash.equals( dbDoc.getHash() )) {
				result = true;
			}
			if(log.isDebugEnabled()) {
				log.debug("destTrueTagID=" + destTrueTagID +",destTrueDocumentHash=" + destTrueDocumentHash + ", destDBHash=" + destDBHash + " destDBTagId=" + destDBTagID + ", savechange=" + result);
			}
			dbDoc.setHash(destDBHash);
			dbDoc.setTagID(destDBTagID);
			
			// Deletion runs only when the property is exactly "1", after the target archive
			// succeeded. It runs before the caller saves the updated row.
			if(this.utils.getPropertyValue("source.delete.after.copy","0").equals("1")) {
				this.sourceEngine.deleteDocument(sourceConfig, sourceDocID);
			}
			
		} 
		catch( RuntimeException e ) {
			// wrap in a StorageException
			log.error("StorageException occurred" + e.getMessage());
			// Every failure, including a StorageException thrown above, is reported and rethrown
			// wrapped in a new StorageException.
			ErrorHandle.reportError( "copyDocument( " + sourceEngine.getStorageType() + " -> " + targetEngine.getStorageType() + " ): ", e);
			throw new StorageException( e );
		}
		catch (Exception e) {
		    log.error("StorageException occurred" + e.getMessage());
		    ErrorHandle.reportError( "copyDocument( " + sourceEngine.getStorageType() + " -> " + targetEngine.getStorageType() + " ): ", e);
            throw new StorageException( e );		    
		}
		finally {
			log.debug("Exiting copyEngine for this document");
			StreamUtils.close( is );
			if( tempFile != null ) {
				if (!tempFile.delete()) {
					log.warn( "Can't delete "+ tempFile);
				}
			}
		}
		
		return result;
	}
    
	/**
	 * Relies on archiveEmail having written the target engine's id into the ASDoc hash.
	 */
	private String extractFromASDoc( ASDoc asDoc ) {
		return asDoc.getHash();
	}

	/**
	 * Returns null when the engine has no such document. copyDocument turns that into "Document
	 * cannot be found".
	 */
	private ASDoc getDocumentInfo( StorageEngine engine, StorageConfig scfg, String docId ) throws StorageException {
		ASDoc asDoc = engine.getDocumentInfo( scfg, docId );

		if( asDoc != null ) {
			utils.populateDocument( asDoc );
		}
		return asDoc;
	}

}
