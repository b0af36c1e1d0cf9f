/*
 * Describes how and where a 2.x blob is stored: a hash and the method that produced it, a tag id,
 * a store type, the server holding the blob, and its compression and encryption methods, each as a
 * plain number. The class only carries the row and never reads the blob itself; Email.Attachment
 * refers to one as its content.
 */
package com.dorroren.dao;

/**
 * A stored blob of the 2.x message database (table Document). date is in seconds.
 */
public class LegacyDocument {

	private long id;
	/**
	 * Read together with hashMethod; a hash can only be compared with another made by the same
	 * method.
	 */
	private String hash;
	private String tagID;
	private int storeType;
	/**
	 * A short here, while Partition.serverID is a String, so matching a document to a partition
	 * needs a conversion.
	 */
	private short serverID;
	private short compressionMethod;
	private short encryptionMethod;
	private short hashMethod;
	private long date;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getTagID() {
		return tagID;
	}

	public void setTagID(String tagID) {
		this.tagID = tagID;
	}

	public int getStoreType() {
		return storeType;
	}

	public void setStoreType(int storeType) {
		this.storeType = storeType;
	}

	public short getServerID() {
		return serverID;
	}

	public void setServerID(short serverID) {
		this.serverID = serverID;
	}

	public short getCompressionMethod() {
		return compressionMethod;
	}

	public void setCompressionMethod(short compressionMethod) {
		this.compressionMethod = compressionMethod;
	}

	public short getEncryptionMethod() {
		return encryptionMethod;
	}

	public void setEncryptionMethod(short encryptionMethod) {
		this.encryptionMethod = encryptionMethod;
	}

	public short getHashMethod() {
		return hashMethod;
	}

	public void setHashMethod(short hashMethod) {
		this.hashMethod = hashMethod;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
}
