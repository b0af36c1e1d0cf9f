package com.dorroren.cfg.model.stats;

import java.io.Serializable;

/**
 * The persistent class for server usage samples.
 */
public class ServerUsage implements Serializable {
	/**
	 * Changing this value makes previously serialized samples fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -8444146566653980080L;
	
	
	/**
	 * Stays 0 until setServerUsageId is called.
	 */
	private long serverUsageId;
	/**
	 * Each sample points to one server. setServer does not add the sample to that server's
	 * serverUsages set, so callers keep both sides in step.
	 */
	private Servers server;
	/**
	 * The only int measurement, while the rest are long. Any int is stored as given, negatives
	 * included.
	 */
	private int cpuusage;
	private long serverMemoryFree;
	private long heapMemoryFree;
	private long nonHeapMemoryFree;
	private long retainDiskSpaceFree;
	private long archiveDiskSpaceFree;
	private long threadsUsed;
	/**
	 * Not filled in automatically, so a sample built with the no-argument constructor carries 0.
	 */
	private long tstamp;
	
	public ServerUsage() {}

	/**
	 * Five long arguments in a row, serverMemoryFree through archiveDiskSpaceFree, share one type.
	 * Swapping two of them compiles and quietly stores each in the other's field.
	 */
	public ServerUsage(Servers server, int cpuusage, long serverMemoryFree, long heapMemoryFree, long nonHeapMemoryFree,
			long retainDiskSpaceFree, long archiveDiskSpaceFree, long threadsUsed, long tstamp) {
		this.server = server;
		this.cpuusage = cpuusage;
		this.serverMemoryFree = serverMemoryFree;
		this.heapMemoryFree = heapMemoryFree;
		this.nonHeapMemoryFree = nonHeapMemoryFree;
		this.retainDiskSpaceFree = retainDiskSpaceFree;
		this.archiveDiskSpaceFree = archiveDiskSpaceFree;
		this.threadsUsed = threadsUsed;
		this.tstamp = tstamp;
	}

	/**
	 * Get the serverUsageId.
	 *
	 * @return serverUsageId
	 */
	public long getServerUsageId() {
		return serverUsageId;
	}

	/**
	 * Set the serverUsageId to the specified value.
	 *
	 * @param serverUsageId the new serverUsageId
	 */
	public void setServerUsageId(long serverUsageId) {
		this.serverUsageId = serverUsageId;
	}

	/**
	 * Get the server.
	 *
	 * @return server
	 */
	public Servers getServer() {
		return server;
	}

	/**
	 * Set the server to the specified value.
	 *
	 * @param server the new server
	 */
	public void setServer(Servers server) {
		this.server = server;
	}

	/**
	 * Get the cpuusage.
	 *
	 * @return cpuusage
	 */
	public int getCpuusage() {
		return cpuusage;
	}

	/**
	 * Set the cpuusage to the specified value.
	 *
	 * @param cpuusage the new cpuusage value.
	 */
	public void setCpuusage(int cpuusage) {
		this.cpuusage = cpuusage;
	}

	/**
	 * Get the serverMemoryFree.
	 *
	 * @return serverMemoryFree
	 */
	public long getServerMemoryFree() {
		return serverMemoryFree;
	}

	/**
	 * Set the serverMemoryFree to the specified value.
	 * @param memoryFree the new memoryFree
	 */
	public void setServerMemoryFree(long memoryFree) {
		this.serverMemoryFree = memoryFree;
	}

	/**
	 * Get the retainDiskSpaceFree.
	 *
	 * @return retainDiskSpaceFree
	 */
	public long getRetainDiskSpaceFree() {
		return retainDiskSpaceFree;
	}

	/**
	 * Set the retainDiskSpaceFree to the specified value.
	 *
	 * @param diskSpaceFree the new diskSpaceFree
	 */
	public void setRetainDiskSpaceFree(long diskSpaceFree) {
		this.retainDiskSpaceFree = diskSpaceFree;
	}

	/**
	 * Get the tstamp.
	 *
	 * @return tstamp
	 */
	public long getTstamp() {
		return tstamp;
	}

	/**
	 * Set the tstamp to the specified value.
	 *
	 * @param tstamp the new tstamp
	 */
	public void setTstamp(long tstamp) {
		this.tstamp = tstamp;
	}

	/**
	 * Get the heapMemoryFree.
	 *
	 * @return heapMemoryFree
	 */
	public long getHeapMemoryFree() {
		return heapMemoryFree;
	}

	/**
	 * Set the heapMemoryFree to the specified value.
	 *
	 * @param heapMemoryFree the new heapMemoryFree
	 */
	public void setHeapMemoryFree(long heapMemoryFree) {
		this.heapMemoryFree = heapMemoryFree;
	}

	/**
	 * Get the nonHeapMemoryFree.
	 *
	 * @return nonHeapMemoryFree
	 */
	public long getNonHeapMemoryFree() {
		return nonHeapMemoryFree;
	}

	/**
	 * Set the nonHeapMemoryFree to the specified value.
	 *
	 * @param nonHeapMemoryFree the new nonHeapMemoryFree
	 */
	public void setNonHeapMemoryFree(long nonHeapMemoryFree) {
		this.nonHeapMemoryFree = nonHeapMemoryFree;
	}

	/**
	 * Get the archiveDiskSpaceFree.
	 *
	 * @return archiveDiskSpaceFree
	 */
	public long getArchiveDiskSpaceFree() {
		return archiveDiskSpaceFree;
	}

	/**
	 * Set the archiveDiskSpaceFree to the specified value.
	 *
	 * @param archiveDiskSpaceFree the new archiveDiskSpaceFree
	 */
	public void setArchiveDiskSpaceFree(long archiveDiskSpaceFree) {
		this.archiveDiskSpaceFree = archiveDiskSpaceFree;
	}

	/**
	 * Get the threadsUsed.
	 *
	 * @return threadsUsed
	 */
	public long getThreadsUsed() {
		return threadsUsed;
	}

	/**
	 * Set the threadsUsed to the specified value.
	 *
	 * @param threadsUsed the new threadsUsed
	 */
	public void setThreadsUsed(long threadsUsed) {
		this.threadsUsed = threadsUsed;
	}
}
