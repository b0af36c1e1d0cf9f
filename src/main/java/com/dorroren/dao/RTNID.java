package com.dorroren.dao;

import java.io.Serializable;

/**
 * Database id of a stored object (message, folder, device); prints as the bare id so lists of ids can be
 * joined into "in (...)" sets.
 */
public class RTNID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long id;

	public RTNID(long id) {
		this.id = Long.valueOf(id);
	}

	public Long getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		// Equal when the ids are equal, and hashCode uses the same Long, so RTNIDs work as set and
		// map keys.
		return o instanceof RTNID && id.equals(((RTNID) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		// The bare number: new RTNID(42) prints "42".
		return id.toString();
	}
}
