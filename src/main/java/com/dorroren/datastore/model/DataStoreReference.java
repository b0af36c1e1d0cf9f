package com.dorroren.datastore.model;

/**
 * One blob of the datastore (t_dsref): its hash, the storage engine's external id, its compressed size (sze),
 * the container holding it, state (0 active, 1 deleted) and the last time it was used (usage, milliseconds).
 * date is in milliseconds.
 */
public class DataStoreReference {

	/**
	 * No equals override, so references compare by identity. sze is an int, so sizes must fit
	 * below 2^31 bytes.
	 */
	private long id;
	private String hash;
	private String external;
	private long date;
	private int sze;
	private long usage;
	private int state;
	private DataStoreContainer container;

	public DataStoreReference() {
	}

	/**
	 * A new reference to the same blob (not yet saved, same container).
	 */
	public DataStoreReference(DataStoreReference other) {
		// id stays 0, and the container is the same object as the other's, not a copy.
		this.hash = other.getHash();
		this.external = other.getExternal();
		this.date = other.getDate();
		this.sze = other.getSze();
		this.usage = other.getUsage();
		this.state = other.getState();
		this.container = other.getContainer();
	}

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

	public String getExternal() {
		return external;
	}

	public void setExternal(String external) {
		this.external = external;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getSze() {
		return sze;
	}

	public void setSze(int sze) {
		this.sze = sze;
	}

	public long getUsage() {
		return usage;
	}

	public void setUsage(long usage) {
		this.usage = usage;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public DataStoreContainer getContainer() {
		return container;
	}

	public void setContainer(DataStoreContainer container) {
		this.container = container;
	}

	@Override
	public String toString() {
		// Prints only the container id and type, not the container's own toString.
		return "DataStoreReference [id=" + id + ", hash=" + hash + ", sze=" + sze + ", state=" + state + ", usage="
				+ usage + ", container=" + (container == null ? null : container.getId() + " type " + container.getContainerType()) + "]";
	}
}
