package com.dorroren.dao.social;

import com.dorroren.dao.RTNDocument;

/**
 * A stored blob (t_document): its hash, the storage engine's id for it (tagID) and how it was stored.
 * date is in seconds. referenceCount counts the attachments using it; the database keeps it (Hibernate never
 * writes it after the insert) and documents left at 0 are orphans.
 */
public class Document implements RTNDocument {

	private long id;
	private String hash;
	private String tagID;
	private int storeType;
	private short serverID;
	private short compressionMethod;
	private short encryptionMethod;
	private short hashMethod;
	/**
	 * Seconds, while tag times (MessageTag.applied, TagDef.created) are in milliseconds.
	 */
	private long date;
	private short state;
	/**
	 * Only read from the database: a value set here is not written back after the insert, so it
	 * cannot be used to track references. Documents that reach 0 are orphans.
	 */
	private long referenceCount;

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

	public short getState() {
		return state;
	}

	public void setState(short state) {
		this.state = state;
	}

	public long getReferenceCount() {
		return referenceCount;
	}

	public void setReferenceCount(long referenceCount) {
		this.referenceCount = referenceCount;
	}

	@Override
	public String toString() {
		return "Document [id=" + id + ", hash=" + hash + ", tagID=" + tagID + "]";
	}
}
