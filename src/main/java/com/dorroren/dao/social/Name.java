package com.dorroren.dao.social;

import com.dorroren.utils.StringUtils;

/**
 * A pooled property name (t_name), cut to the 200 characters lookups use.
 */
public class Name {

	private long nameID;
	private String name;

	public long getNameID() {
		return nameID;
	}

	public void setNameID(long nameID) {
		this.nameID = nameID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Longer names are cut, so two names that share their first 200 characters end up equal.
		this.name = StringUtils.enforceLimit(name, 200);
	}
}
