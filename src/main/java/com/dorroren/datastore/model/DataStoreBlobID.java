/*
 * Wraps a blob id string in an immutable value object whose equality, hash and text form all come
 * from that string. This lets it serve as a key in hash-based collections.
 */
package com.dorroren.datastore.model;

/**
 * The id (the hash) of a blob in the datastore.
 */
public class DataStoreBlobID {

	private final String id;

	public DataStoreBlobID(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		// Two ids are equal when their strings are equal or both are null.
		return o instanceof DataStoreBlobID && (id == null ? ((DataStoreBlobID) o).id == null : id.equals(((DataStoreBlobID) o).id));
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		// Returns the raw id, which is null when the object was built with null.
		return id;
	}
}
