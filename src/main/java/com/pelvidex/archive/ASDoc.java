/*
 * A plain bean with a getter and a setter for each document field. Only getHash and getContentType
 * add logic: they return a metadata property when their own field is null. Setters neither check
 * nor derive values. meta is the very Properties object the caller passed in or received.
 */
package com.pelvidex.archive;

import java.util.Properties;

/**
 * An archived document: its metadata as the worker sent it and the values the server derives from it.
 * The hash and the content type fall back to the metadata properties "hash" and "contentType".
 */
public class ASDoc {

	private String archiver;
	private String archiverID;
	private String basePath;
	private String category;
	/**
	 * Held as an int, like size, so a caller must keep the value within int range.
	 */
	private int compressedSize;
	private String compressionMethod;
	private String contentType;
	/**
	 * Dates are raw long values with no unit or default set here, so a new instance holds 0.
	 */
	private long createdDate;
	private long modifiedDate;
	private String creator;
	private String dirPath;
	private String dirPathIDs;
	private String docID;
	private String encryptionMethod;
	private String fileName;
	private String hash;
	/**
	 * Starts as an empty Properties, so the fallback getters work on a new instance; setMeta may
	 * replace it with null, and the getters allow that.
	 */
	private Properties meta = new Properties();
	private long retention;
	private String serverName;
	private int size;
	private String tagID;
	private String URL;
	private String volume;
	private String zid;

	public String getArchiver() {
		return archiver;
	}

	public void setArchiver(String archiver) {
		this.archiver = archiver;
	}

	public String getArchiverID() {
		return archiverID;
	}

	public void setArchiverID(String archiverID) {
		this.archiverID = archiverID;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getCompressedSize() {
		return compressedSize;
	}

	public void setCompressedSize(int compressedSize) {
		this.compressedSize = compressedSize;
	}

	public String getCompressionMethod() {
		return compressionMethod;
	}

	public void setCompressionMethod(String compressionMethod) {
		this.compressionMethod = compressionMethod;
	}

	public String getContentType() {
		// Only a null field falls back to meta; an empty string is returned as it is.
		if (contentType == null && meta != null) {
			return meta.getProperty("contentType");
		}
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	public long getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getDirPath() {
		return dirPath;
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public String getDirPathIDs() {
		return dirPathIDs;
	}

	public void setDirPathIDs(String dirPathIDs) {
		this.dirPathIDs = dirPathIDs;
	}

	public String getDocID() {
		return docID;
	}

	public void setDocID(String docID) {
		this.docID = docID;
	}

	public String getEncryptionMethod() {
		return encryptionMethod;
	}

	public void setEncryptionMethod(String encryptionMethod) {
		this.encryptionMethod = encryptionMethod;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getHash() {
		// With hash unset and meta holding hash=abc, this returns abc; after setHash("x") it
		// returns x; with both unset, or meta null, it returns null.
		if (hash == null && meta != null) {
			return meta.getProperty("hash");
		}
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public Properties getMeta() {
		// Returns the live object, so a caller's changes also change what the fallback getters
		// see.
		return meta;
	}

	public void setMeta(Properties meta) {
		this.meta = meta;
	}

	public long getRetention() {
		return retention;
	}

	public void setRetention(long retention) {
		this.retention = retention;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getTagID() {
		return tagID;
	}

	public void setTagID(String tagID) {
		this.tagID = tagID;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public String getZid() {
		return zid;
	}

	public void setZid(String zid) {
		this.zid = zid;
	}
}
