/*
 * Stands in for real blob storage without keeping any data. store and removeBlobFromDisk only log
 * the request, removal always reports success and exists always reports false. Reads build their
 * results from the reference hash: getASDocFromBlob returns metadata with empty properties, the
 * hash, the size and the current time. Both stream methods share fakeStream, which encodes a fixed
 * sentence plus the hash as UTF-8 and runs it through SStreamer with compression enabled, so
 * callers receive compressed bytes.
 */
package com.dorroren.datastore.blob;

import com.dorroren.datastore.exceptions.BlobStoreException;
import com.dorroren.datastore.interfaces.BlobStore;
import com.dorroren.datastore.model.DataStoreContainer;
import com.dorroren.datastore.model.DataStoreReference;
import com.dorroren.io.SStreamer;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class NullBlobStore implements BlobStore {
	
	private static final MNLogger log = MNLoggerImpl.getMNLogger(NullBlobStore.class);

	public ASDoc getASDocFromBlob(DataStoreReference reference, DataStoreContainer container) throws BlobStoreException {
		final ASDoc asDoc = new ASDoc();
		asDoc.setMeta(new Properties());
		asDoc.setHash(reference.getHash());
		asDoc.setCompressedSize((int)reference.getSze());
		// The creation date is taken at call time, so two calls for the same reference report
		// different dates.
		asDoc.setCreatedDate(System.currentTimeMillis());
		return asDoc;
	}

	public InputStream getFullInputStreamFromBlob(DataStoreReference reference, DataStoreContainer container) throws BlobStoreException {
		return fakeStream(reference);
	}
	
	/**
	 * The text includes the hash, so different references produce different content.
	 */
	private InputStream fakeStream(DataStoreReference reference) throws BlobStoreException {
		InputStream is;
		byte[] fake;
		try {
			fake = ("This message is fake and is made unique with this uuid: " + reference.getHash()).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			fake = new byte[0];
		}
		is = new ByteArrayInputStream(fake);
		SStreamer ss = new SStreamer();
		// With compression on, the bytes copied into os are the compressed form of the text. They
		// are then buffered in memory and wrapped in a new stream.
		ss.setCompress(true);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			ss.copy(is, os);
		} catch (IOException ex) {
			throw new BlobStoreException(ex);
		}
		is = new ByteArrayInputStream(os.toByteArray());
		return is;
	}

	public InputStream getInputStreamFromBlob(DataStoreReference reference, DataStoreContainer container, boolean decompress) throws BlobStoreException {
		return fakeStream(reference);
	}

	public boolean removeBlobFromDisk(final DataStoreReference reference, final DataStoreContainer container) throws BlobStoreException {
		// Nothing is deleted. The request is logged and success is reported.
		log.info("Requested the following deletion: " + reference + " " + container);
		return true;
	}

	public void store(final InputStream is, final ASDoc asDoc, final DataStoreReference reference, final DataStoreContainer container) throws BlobStoreException {
		log.info("Requested the following store: " + is + " " + asDoc + " " + container + " " + reference);
	}

	public boolean exists(DataStoreReference reference, DataStoreContainer container) throws BlobStoreException {
		// Reports false regardless of any earlier store call, since store keeps nothing.
		return false;
	}
}
