package com.pelvidex.archive;

/**
 * Who sends a document, and whether the blob and the database rows are to be stored.
 */
public class StorageInfo {

	private final String remoteAddress;
	private final boolean storeDB;
	private final boolean storeData;

	/**
	 * The fields are final. The two flags are independent, so a caller may store the rows without
	 * the blob, the blob without the rows, or neither.
	 */
	public StorageInfo(String remoteAddress, boolean storeDB, boolean storeData) {
		this.remoteAddress = remoteAddress;
		this.storeDB = storeDB;
		this.storeData = storeData;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public boolean isStoreDB() {
		return storeDB;
	}

	public boolean isStoreData() {
		return storeData;
	}
}
