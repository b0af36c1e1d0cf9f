/*
 * Describes one storage location: its server, storage type, partition type, active flag, begin
 * time, path and display name. New instances default to storage type "standard" and to active, so
 * a partition built without those setters counts as an active standard one. toString lists every
 * field except partitionType.
 */
package com.dorroren.dao;

/**
 * A storage partition: blobs of the given storage type and server dated from beginTime (seconds) on go
 * below path.
 */
public class Partition {

	private long id;
	private String serverID;
	private String storageType = "standard";
	private long partitionType;
	private boolean active = true;
	private long beginTime;
	private String path;
	private String friendlyName;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getServerID() {
		return serverID;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public String getStorageType() {
		return storageType;
	}

	public void setStorageType(String storageType) {
		this.storageType = storageType;
	}

	public long getPartitionType() {
		return partitionType;
	}

	public void setPartitionType(long partitionType) {
		this.partitionType = partitionType;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	@Override
	public String toString() {
		// Includes the path, so logging a partition also logs where its blobs go.
		return "Partition [id=" + id + ", serverID=" + serverID + ", storageType=" + storageType + ", beginTime="
				+ beginTime + ", path=" + path + ", friendlyName=" + friendlyName + ", active=" + active + "]";
	}
}
