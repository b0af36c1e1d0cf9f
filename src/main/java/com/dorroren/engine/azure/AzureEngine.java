/*
 * Stores and reads document blobs in an Azure container, one block blob per hash, and passes every
 * archived document to the database engine after the blob step. Each operation finds the container
 * through toAzureConfig, which uses the passed config when it is an AzureConfig and the shared
 * cached one otherwise. Document descriptions travel as blob metadata: toMetadata flattens an
 * ASDoc on upload and fromMetadata rebuilds one in getDocumentInfo, with free-text values
 * Base64-encoded on the way in and decoded on the way out.
 */
package com.dorroren.engine.azure;

import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.engine.DBStorageEngine;
import com.dorroren.engine.StorageEngine;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.ArchiveResult;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.archive.StorageException;
import com.pelvidex.archive.StorageInfo;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Engine storing each blob as the block blob "&lt;hash&gt;.dat" in an Azure storage container,
 * with the document's description in the blob metadata; the message goes to the database.
 */
public class AzureEngine extends StorageEngine {
	private static final MNLogger log = MNLoggerImpl.getMNLogger(AzureEngine.class);

	private final DBStorageEngine dbEngine;

	public AzureEngine(DBStorageEngine dbEngine) {
		this.dbEngine = dbEngine;
	}

	private static AzureConfig toAzureConfig(StorageConfig scfg) {
		return (scfg instanceof AzureConfig) ? (AzureConfig) scfg : AzureConfig.getCfg();
	}

	/**
	 * The blob name is the hash plus ".dat", e.g. hash "ab12" maps to blob "ab12.dat". Only a
	 * reference is built here, and no request is sent.
	 */
	private static CloudBlockBlob getBlob(StorageConfig scfg, String docHash) throws Exception {
		return toAzureConfig(scfg).getContainer().getBlockBlobReference(docHash + ".dat");
	}

	@Override
	public ArchiveResult archiveEmail(StorageConfig scfg, ASDoc asDoc, InputStream is, StorageInfo storageInfo)
			throws StorageException {
		String docHash = asDoc.getHash();
		// A document flagged as already stored skips the upload, and so does one with storing
		// switched off; both still reach dbStore at the end.
		if ("true".equals(asDoc.getMeta().getProperty("instanceExists"))) {
			log.trace("skipping document because an instance already exists: " + docHash);
		} else if (storageInfo.isStoreData()) {
			try {
				int days = StringUtils.stringToInt(asDoc.getMeta().getProperty("expireDays"), 0);
				// expireDays becomes an absolute retention time in epoch seconds: with 30 days it
				// is the current second plus 30 × 86,400 = 2,592,000. Missing or non-numeric
				// values give 0 and leave the retention as it was.
				if (days > 0) {
					asDoc.setRetention(System.currentTimeMillis() / 1000 + days * 24L * 60 * 60);
				}
				CloudBlockBlob blob = getBlob(scfg, docHash);
				// Metadata and content type are set on the reference before the upload so that
				// they are sent together with the blob.
				blob.setMetadata(toMetadata(asDoc));
				if (asDoc.getContentType() != null) {
					blob.getProperties().setContentType(asDoc.getContentType());
				}
				log.info("storeDocument(): " + blob.getName());
				// The compressed size is passed as the stream length, so it has to match the
				// number of bytes the stream yields.
				blob.upload(is, asDoc.getCompressedSize());
				asDoc.setURL(blob.getUri().toString());
			} catch (Exception e) {
				throw new StorageException(e);
			} finally {
				// The input stream is closed whether the upload succeeds or fails, but only on
				// this upload path.
				StreamUtils.close(is);
			}
		} else {
			log.warn("StoreData is off");
		}
		return dbEngine.dbStore(asDoc, docHash, storageInfo);
	}

	@Override
	public InputStream getCompressedDocument(StorageConfig scfg, String docHash) throws StorageException {
		try {
			return getBlob(scfg, docHash).openInputStream();
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void getCompressedDocument(StorageConfig scfg, String docHash, OutputStream os) throws StorageException {
		// The stream is opened outside the try, so a failure to open it surfaces as the
		// StorageException from the one-argument overload. Once open, the stream is closed after
		// copying whether the copy succeeds or fails.
		InputStream is = getCompressedDocument(scfg, docHash);
		try {
			new SStreamer().copy(is, os);
		} catch (Exception e) {
			throw new StorageException(e);
		} finally {
			StreamUtils.close(is);
		}
	}

	@Override
	public ASDoc getDocumentInfo(StorageConfig scfg, String docHash) throws StorageException {
		try {
			CloudBlockBlob blob = getBlob(scfg, docHash);
			// This request fetches the properties and metadata; without it the metadata map and
			// length read below would not come from the service.
			blob.downloadAttributes();
			ASDoc asDoc = fromMetadata(blob.getMetadata());
			// A blob whose metadata lacks a hash still gets its hash and document id from the
			// requested name.
			if (asDoc.getHash() == null) {
				asDoc.setHash(docHash);
				asDoc.setDocID(docHash);
			}
			if (blob.getProperties().getContentType() != null) {
				asDoc.setContentType(blob.getProperties().getContentType());
			}
			// The blob length is narrowed to int to fit the compressed-size field.
			asDoc.setCompressedSize((int) blob.getProperties().getLength());
			asDoc.setURL(blob.getUri().toString());
			return asDoc;
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public boolean getInstanceExists(StorageConfig scfg, String docHash) throws StorageException {
		try {
			boolean exists = getBlob(scfg, docHash).exists();
			// Only positive answers are recorded in the shared deletion-safety cache, under the
			// cache's own lock; a missing blob leaves the cache as it was.
			synchronized (StorageEngineFactory.deletionSafetyCache) {
				if (exists) {
					StorageEngineFactory.deletionSafetyCache.put(docHash, Boolean.TRUE);
				}
			}
			return exists;
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public boolean deleteDocument(StorageConfig scfg, String docHash) throws StorageException {
		try {
			// Deleting a missing blob only logs a warning and the method still returns true; only
			// request errors raise StorageException.
			if (!getBlob(scfg, docHash).deleteIfExists()) {
				log.warn("Blob apparently didn't exist: " + docHash);
			}
			return true;
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void init(StorageConfig scfg) {
		log.info("Azure engine starting...");
		try {
			// Creates the container when it is absent. A failure is reported and does not stop the
			// engine from starting.
			toAzureConfig(scfg).getContainer().createIfNotExists();
		} catch (Exception e) {
			ErrorHandle.reportError("AzureEngine.init()", e);
		}
	}

	@Override
	public void destroy(StorageConfig scfg) {
		log.info("Shutting down Azure engine...");
	}

	@Override
	public StorageConfig newStorageConfig() {
		return StorageConfigFactory.getConfig("azure");
	}

	@Override
	public String getStorageType() {
		return "azure";
	}

	// Metadata values must be plain ASCII header values: free text is stored Base64 (UTF-8)
	private static String encode(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	private static String decode(String value) {
		return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}

	// Azure refuses empty metadata values: those are left out
	private static void put(HashMap<String, String> meta, String key, String value, boolean encode) {
		// Null and empty values are skipped. Numbers built with "" + value are never empty, so
		// those keys are always written.
		if (value != null && value.length() > 0) {
			meta.put(key, encode ? encode(value) : value);
		}
	}

	private static HashMap<String, String> toMetadata(ASDoc asDoc) {
		HashMap<String, String> meta = new HashMap<String, String>();
		put(meta, "hash", asDoc.getHash(), false);
		put(meta, "filename", asDoc.getFileName(), true);
		put(meta, "contenttype", asDoc.getContentType(), true);
		put(meta, "filesize", "" + asDoc.getSize(), false);
		put(meta, "compressedsize", "" + asDoc.getCompressedSize(), false);
		put(meta, "created", "" + asDoc.getCreatedDate(), false);
		put(meta, "archiverid", asDoc.getArchiverID(), true);
		put(meta, "dirpathidstr", asDoc.getMeta().getProperty("dirPathIDStr"), true);
		put(meta, "dirpath", asDoc.getDirPath(), true);
		put(meta, "encryptionmethod", asDoc.getEncryptionMethod(), false);
		put(meta, "compressionmethod", asDoc.getCompressionMethod(), false);
		put(meta, "retention", "" + asDoc.getRetention(), false);
		put(meta, "uuid", asDoc.getMeta().getProperty("uuid"), true);
		return meta;
	}

	private static ASDoc fromMetadata(Map<String, String> metadata) {
		Map<String, String> m = new HashMap<String, String>();
		for (Map.Entry<String, String> e : metadata.entrySet()) {
			// Keys are lowercased first so that the lookups below match whatever case the service
			// returns them in.
			m.put(e.getKey().toLowerCase(), e.getValue());
		}
		ASDoc asDoc = new ASDoc();
		asDoc.setMeta(new Properties());
		String value;
		if ((value = m.get("hash")) != null) {
			asDoc.setHash(value);
			asDoc.setDocID(value);
		}
		// Values that toMetadata encodes are decoded here, and the others are taken as they are.
		// The two lists must stay in step, or a value comes back as Base64 text or fails to
		// decode.
		if ((value = m.get("filename")) != null)
			asDoc.setFileName(decode(value));
		if ((value = m.get("contenttype")) != null)
			asDoc.setContentType(decode(value));
		// Unparsable numbers become -1 instead of failing the read.
		if ((value = m.get("filesize")) != null)
			asDoc.setSize(StringUtils.stringToInt(value, -1));
		if ((value = m.get("compressedsize")) != null)
			asDoc.setCompressedSize(StringUtils.stringToInt(value, -1));
		if ((value = m.get("created")) != null)
			asDoc.setCreatedDate(StringUtils.stringToLong(value, -1));
		if ((value = m.get("archiverid")) != null)
			asDoc.setArchiverID(decode(value));
		if ((value = m.get("dirpathidstr")) != null)
			asDoc.getMeta().setProperty("dirPathIDStr", decode(value));
		if ((value = m.get("dirpath")) != null)
			asDoc.setDirPath(decode(value));
		if ((value = m.get("encryptionmethod")) != null)
			asDoc.setEncryptionMethod(value);
		if ((value = m.get("compressionmethod")) != null)
			asDoc.setCompressionMethod(value);
		if ((value = m.get("retention")) != null)
			asDoc.setRetention(StringUtils.stringToLong(value, -1));
		if ((value = m.get("uuid")) != null)
			asDoc.getMeta().setProperty("uuid", decode(value));
		return asDoc;
	}
}
