package com.dorroren.cfg.model.stats;

import static com.dorroren.dao.DAOUtils.safeGet;
import static com.dorroren.dao.DAOUtils.safeSet;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The persistent class for servers.
 */
public class Servers implements Serializable {
	/**
	 * Holds one server's totals and its usage samples. Each ServerUsage refers back to a server
	 * through its own field.
	 */
	private static final long serialVersionUID = -8263556804190146531L;
	
	private long serverId;
	/**
	 * Starts as a single space, so a server built with the no-argument constructor has that name
	 * until setName runs.
	 */
	private String name = " ";
	private long totalServerMemory;
	private long totalHeapMemory;
	private long totalNonHeapMemory;
	private long totalRetainDiskSpace;
	private long totalArchiveDiskSpace;
	/**
	 * Starts empty, and getServerUsages returns this live set, so changes made through it alter
	 * the server's samples.
	 */
	private Set<ServerUsage> serverUsages = new HashSet<ServerUsage>(0);

	public Servers() {}

	/**
	 * The five totals are all long and run in the order server memory, heap, non-heap, retain
	 * disk, archive disk. A swapped pair still compiles.
	 */
	public Servers(String name, long totalServerMemory, long totalHeapMemory,
		long totalNonHeapMemory,long totalRetainDiskSpace, long totalArchiveDiskSpace) {
		this.name = safeSet(name);
		this.totalServerMemory = totalServerMemory;
		this.totalHeapMemory = totalHeapMemory;
		this.totalNonHeapMemory = totalNonHeapMemory;
		this.totalRetainDiskSpace = totalRetainDiskSpace;
		this.totalArchiveDiskSpace = totalArchiveDiskSpace;
	}

	public Servers(String name, Set<ServerUsage> serverUsages) {
		this.name = name;
		this.serverUsages = serverUsages;
	}

	/**
	 * Get the serverId.
	 *
	 * @return serverId
	 */
	public long getServerId() {
		return serverId;
	}

	/**
	 * Set the serverId to the specified value.
	 *
	 * @param serverId the new serverId
	 */
	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	/**
	 * Get the name.
	 *
	 * @return name
	 */
	public String getName() {
		return safeGet(name);
	}

	/**
	 * Set the name to the specified value.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		// Both null and zero-length names become "Unknown". Any other value, including a name of
		// only spaces such as " ", goes to safeSet.
		if (name == null || (name != null && name.length() == 0)) {
			this.name = "Unknown";
		} else {
			this.name = safeSet(name);
		}
	}

	/**
	 * Get the totalServerMemory.
	 *
	 * @return totalServerMemory
	 */
	public long getTotalServerMemory() {
		return totalServerMemory;
	}

	/**
	 * Set the totalServerMemory to the specified value.
	 *
	 * @param totalMemory the new totalMemory
	 */
	public void setTotalServerMemory(long totalMemory) {
		this.totalServerMemory = totalMemory;
	}

	/**
	 * Get the totalRetainDiskSpace.
	 *
	 * @return totalRetainDiskSpace
	 */
	public long getTotalRetainDiskSpace() {
		return totalRetainDiskSpace;
	}

	/**
	 * Set the totalRetainDiskSpace to the specified value.
	 *
	 * @param totalDiskSpace the new totalDiskSpace
	 */
	public void setTotalRetainDiskSpace(long totalDiskSpace) {
		this.totalRetainDiskSpace = totalDiskSpace;
	}

	/**
	 * Get the serverUsages.
	 *
	 * @return serverUsages
	 */
	public Set<ServerUsage> getServerUsages() {
		return serverUsages;
	}

	/**
	 * Set the serverUsages to the specified value.
	 *
	 * @param serverUsages the new serverUsages
	 */
	public void setServerUsages(Set<ServerUsage> serverUsages) {
		this.serverUsages = serverUsages;
	}

	/**
	 * Get the totalHeapMemory.
	 *
	 * @return totalHeapMemory
	 */
	public long getTotalHeapMemory() {
		return totalHeapMemory;
	}

	/**
	 * Set the totalHeapMemory to the specified value.
	 *
	 * @param totalHeapMemory the new totalHeapMemory
	 */
	public void setTotalHeapMemory(long totalHeapMemory) {
		this.totalHeapMemory = totalHeapMemory;
	}

	/**
	 * Get the totalNonHeapMemory.
	 *
	 * @return totalNonHeapMemory
	 */
	public long getTotalNonHeapMemory() {
		return totalNonHeapMemory;
	}

	/**
	 * Set the totalNonHeapMemory to the specified value.
	 *
	 * @param totalNonHeapMemory the new totalNonHeapMemory
	 */
	public void setTotalNonHeapMemory(long totalNonHeapMemory) {
		this.totalNonHeapMemory = totalNonHeapMemory;
	}

	/**
	 * Get the totalArchiveDiskSpace.
	 *
	 * @return totalArchiveDiskSpace
	 */
	public long getTotalArchiveDiskSpace() {
		return totalArchiveDiskSpace;
	}

	/**
	 * Set the totalArchiveDiskSpace to the specified value.
	 *
	 * @param totalArchiveDiskSpace the new totalArchiveDiskSpace
	 */
	public void setTotalArchiveDiskSpace(long totalArchiveDiskSpace) {
		this.totalArchiveDiskSpace = totalArchiveDiskSpace;
	}
}
