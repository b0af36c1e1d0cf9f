package com.dorroren.dao.social;

import com.dorroren.utils.StringUtils;

/**
 * A pooled property value (t_value), cut to the 200 characters lookups use. referenceCount counts the
 * properties using it; the database keeps it (Hibernate never writes it after the insert).
 */
public class Value {

	private long valueID;
	private String value;
	/**
	 * Only loaded from the database; a value set here is not written back after the insert.
	 */
	private long referenceCount;

	public long getValueID() {
		return valueID;
	}

	public void setValueID(long valueID) {
		this.valueID = valueID;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		// Longer values are cut, so values that share their first 200 characters end up equal.
		this.value = StringUtils.enforceLimit(value, 200);
	}

	public long getReferenceCount() {
		return referenceCount;
	}

	public void setReferenceCount(long referenceCount) {
		this.referenceCount = referenceCount;
	}
}
