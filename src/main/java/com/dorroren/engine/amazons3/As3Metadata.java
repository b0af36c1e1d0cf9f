/*
 * Converts between an ASDoc and the user metadata stored on an S3Object, one fixed key per field.
 * Free-text fields go through Base64.encodeObject on write and Base64.decodeToObject on read,
 * while hash, encryptionMethod, compressionMethod and the numbers are stored as plain strings. The
 * two methods must stay in step: a key or encoding changed in one needs the same change in the
 * other.
 */
package com.dorroren.engine.amazons3;

import com.dorroren.utils.Base64;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.jets3t.service.model.S3Object;

public class As3Metadata {
	private static final MNLogger log = MNLoggerImpl.getMNLogger(As3Metadata.class);

	/**
	 * Text fields that are null on the ASDoc are not written at all, and asDocFromMetaData then
	 * leaves those fields unset.
	 */
	public static final void asDocToMetaData(S3Object object, ASDoc asdoc) {

		long longValue = 0;
		String value = null;

		// Build user-metadata objects for storing with object

		Map<String, String> metaMap = new HashMap<String, String>();

		if ((value = asdoc.getFileName()) != null)
			metaMap.put("filename", Base64.encodeObject(value, Base64.DONT_BREAK_LINES));

		if ((value = asdoc.getHash()) != null)
			metaMap.put("hash", value);

		if ((value = asdoc.getContentType()) != null)
			metaMap.put("contentType", Base64.encodeObject(value, Base64.DONT_BREAK_LINES));

		// Size, compressed size, created date and retention are written whatever their value, as
		// decimal text: a size of 2048 becomes "2048".
		longValue = asdoc.getSize();
		metaMap.put("filesize", longValue + "");

		longValue = asdoc.getCompressedSize();
		metaMap.put("compressedSize", longValue + "");

		longValue = asdoc.getCreatedDate();
		metaMap.put("created", longValue + "");

		if ((value = asdoc.getArchiverID()) != null)
			metaMap.put("archiverID", Base64.encodeObject(value, Base64.DONT_BREAK_LINES));

		if ((value = asdoc.getMeta().getProperty("dirPathIDStr")) != null)
			metaMap.put("dirPathIDStr", Base64.encodeObject(value, Base64.DONT_BREAK_LINES));

		if ((value = asdoc.getDirPath()) != null)
			metaMap.put("dirPath", Base64.encodeObject(value, Base64.DONT_BREAK_LINES));

		if ((value = asdoc.getEncryptionMethod()) != null)
			metaMap.put("encryptionMethod", value);

		if ((value = asdoc.getCompressionMethod()) != null)
			metaMap.put("compressionMethod", value);

		longValue = asdoc.getRetention();
		metaMap.put("retention", longValue + "");

		// uuid is always written: a missing property becomes the empty string before encoding, so
		// reading back sets uuid in the meta even when the source had none.
		value = asdoc.getMeta().getProperty("uuid", "");
		metaMap.put("uuid", Base64.encodeObject(value, Base64.DONT_BREAK_LINES));

		object.addAllMetadata(metaMap);

	}

	public static final ASDoc asDocFromMetaData(S3Object object, String url) {
		String value = null;

		ASDoc asdoc = new ASDoc();
		asdoc.setMeta(new Properties());

		// A null object yields an empty ASDoc with empty Properties rather than null.
		if (object == null) {
			log.fatal("asDocFromMetaData(): No object from which to get metadata");
			return asdoc;
		}

		// S3 gives the user-metadata names back in lowercase
		Map<String, String> metadata = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		metadata.putAll(object.getMetadataMap());

		// The stored hash fills both hash and docID.
		if ((value = (String) metadata.get("hash")) != null) {
			asdoc.setHash(value);
			asdoc.setDocID(value);
		}

		if ((value = (String) metadata.get("filename")) != null)
			asdoc.setFileName((String) Base64.decodeToObject(value));

		if ((value = (String) metadata.get("contentType")) != null)
			asdoc.setContentType((String) Base64.decodeToObject(value));

		// filesize and compressedSize are parsed as int, and created and retention as long, each
		// with -1 passed as the fallback value.
		if ((value = (String) metadata.get("filesize")) != null)
			asdoc.setSize(StringUtils.stringToInt(value, -1));

		if ((value = (String) metadata.get("compressedSize")) != null)
			asdoc.setCompressedSize(StringUtils.stringToInt(value, -1));

		if ((value = (String) metadata.get("created")) != null)
			asdoc.setCreatedDate(StringUtils.stringToLong(value, -1));

		if ((value = (String) metadata.get("archiverID")) != null)
			asdoc.setArchiverID((String) Base64.decodeToObject(value));

		if ((value = (String) metadata.get("dirPath")) != null)
			asdoc.setDirPath((String) Base64.decodeToObject(value));

		if ((value = (String) metadata.get("dirPathIDStr")) != null)
			asdoc.getMeta().setProperty("dirPathIDStr", (String) Base64.decodeToObject(value));

		if ((value = (String) metadata.get("encryptionMethod")) != null)
			asdoc.setEncryptionMethod(value);

		if ((value = (String) metadata.get("compressionMethod")) != null)
			asdoc.setCompressionMethod(value);

		if ((value = (String) metadata.get("retention")) != null)
			asdoc.setRetention(StringUtils.stringToLong(value, -1));

		if ((value = (String) metadata.get("uuid")) != null)
			asdoc.getMeta().setProperty("uuid", (String) Base64.decodeToObject(value));

		return asdoc;
	}

}
