/*
 * Implements BlobStore on top of ArchiveFile, finding each blob by the reference's hash, its date
 * and the "standard" name. References whose size is zero or less get special handling in most
 * methods: getASDocFromBlob returns an empty ASDoc, getInputStreamFromBlob returns an empty
 * stream, removal reports success and store does nothing. getFullInputStreamFromBlob and exists
 * have no such check. Reads and removal locate the blob by the reference's date, while store and
 * exists use ArchiveFile.STORE_IN_MOST_RECENT_PARTITION instead. Failures are rethrown as
 * BlobStoreException or, for full reads, NotFoundBlobStoreException.
 */
package com.dorroren.datastore.blob;

import com.dorroren.datastore.exceptions.BlobStoreException;
import com.dorroren.datastore.exceptions.NotFoundBlobStoreException;
import com.dorroren.datastore.interfaces.BlobStore;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.datastore.model.DataStoreContainer;
import com.dorroren.datastore.model.DataStoreReference;
import com.dorroren.engine.standard.ArchiveFile;
import com.pelvidex.archive.ASDoc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LargeBlobStore implements BlobStore {
	
	/**
	 * Supplies the writeXML flag that store passes to ArchiveFile.addDocument.
	 */
	private final DataStoreConfiguration config;
	
	public LargeBlobStore(DataStoreConfiguration config) {
		this.config = config;
	}

	public ASDoc getASDocFromBlob(DataStoreReference reference, DataStoreContainer container) throws BlobStoreException {
		try {
			if(reference.getSze() <= 0) {
				return new ASDoc();
			}
			// The reference date is divided by 1000 before use, so 1700000000123 becomes
			// 1700000000. This converts what is presumably milliseconds into seconds.
			return new ArchiveFile(reference.getHash(), reference.getDate()/1000l, "standard").getDocumentInfo();
		} catch (IOException ex) {
			throw new BlobStoreException(ex);	
		}
	}

    /**
     * No size check here, so a zero-size reference still goes to ArchiveFile. An IOException is
     * reported as NotFoundBlobStoreException rather than the plain BlobStoreException used
     * elsewhere.
     */
    public InputStream getFullInputStreamFromBlob(DataStoreReference reference, DataStoreContainer container) throws BlobStoreException {
    		try {
	    		return new ArchiveFile(reference.getHash(), reference.getDate()/1000l, "standard").getFullDocument();
        } catch (IOException ex) {
            throw new NotFoundBlobStoreException(ex);   
        }        
    } 
    
    public InputStream getInputStreamFromBlob(DataStoreReference reference, DataStoreContainer container, boolean decompress) throws BlobStoreException {
    	    try {
    	    	    // A zero or negative size yields an empty stream without touching ArchiveFile.
    	    	    if (reference.getSze() <= 0) {
    	    	    	    return new ByteArrayInputStream(new byte[0]);
    	    	    }
                return new ArchiveFile(reference.getHash(), reference.getDate()/1000l, "standard").getDocument();
        } catch (IOException ex) {
            throw new BlobStoreException(ex);   
        }        
    }

	/**
	 * Catches every Exception, not only IOException, and wraps it in BlobStoreException.
	 */
	public boolean removeBlobFromDisk(DataStoreReference reference, DataStoreContainer container) throws BlobStoreException {
		try {
			if(reference.getSze() <= 0) {
				return true;
			}
			return new ArchiveFile(reference.getHash(), reference.getDate()/1000l, "standard").deleteDocument(false);
		} catch(Exception e) {
			throw new BlobStoreException(e);
		}
	}

	public void store(InputStream is, ASDoc asDoc, DataStoreReference reference, DataStoreContainer container) throws BlobStoreException {
		try {
			if(reference.getSze() <= 0) {
				return;
			}
			// Writes into the most recent partition rather than the one implied by the reference
			// date, and passes along the configuration's writeXML flag.
			new ArchiveFile(reference.getHash(), ArchiveFile.STORE_IN_MOST_RECENT_PARTITION, "standard").addDocument(asDoc, is, config.isWriteXML());
		} catch(IOException ex) {
			throw new BlobStoreException(ex);
		}
	}

	public boolean exists(DataStoreReference reference, DataStoreContainer container) throws BlobStoreException {
		try {
			// Looks in the most recent partition, so a blob that was found by its date on read may
			// not be seen here.
			return new ArchiveFile(reference.getHash(), ArchiveFile.STORE_IN_MOST_RECENT_PARTITION, "standard").getInstanceExists(true);
		} catch (Exception ex) {
			throw new BlobStoreException(ex);
		}
	}
}
