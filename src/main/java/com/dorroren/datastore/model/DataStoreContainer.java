package com.dorroren.datastore.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Where datastore blobs live (t_dscontainer): type 0 the large blob store (one file per blob), type 1 a zip
 * file (path) holding small blobs. Counts its files and deleted files.
 */
public class DataStoreContainer {

	/**
	 * No equals override, so containers compare by identity. documents starts as an empty set and
	 * is null only after setDocuments(null).
	 */
	private long id;
	private String path;
	private int containerType;
	private long fileCount;
	private long deletedCount;
	private Set<DataStoreReference> documents = new HashSet<DataStoreReference>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getContainerType() {
		return containerType;
	}

	public void setContainerType(int containerType) {
		this.containerType = containerType;
	}

	public long getFileCount() {
		return fileCount;
	}

	public void setFileCount(long fileCount) {
		this.fileCount = fileCount;
	}

	public long getDeletedCount() {
		return deletedCount;
	}

	public void setDeletedCount(long deletedCount) {
		this.deletedCount = deletedCount;
	}

	public Set<DataStoreReference> getDocuments() {
		return documents;
	}

	public void setDocuments(Set<DataStoreReference> documents) {
		this.documents = documents;
	}

	@Override
	public String toString() {
		// Leaves out the documents, so logging a container never walks that set.
		return "DataStoreContainer [id=" + id + ", type=" + containerType + ", path=" + path + "]";
	}
}
