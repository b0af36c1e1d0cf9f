/*
 * Holds one value string tied to a 2.x Recipients row, with its own id; the getters and setters
 * store and return each field unchanged, with no checks or derived values.
 */
package com.dorroren.dao;

/**
 * The uuid of a 2.x recipient (table t_recp_properties).
 */
public class RecipProperty {

	private long id;
	private Recipients recipient;
	private String value;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Recipients getRecipient() {
		return recipient;
	}

	public void setRecipient(Recipients recipient) {
		this.recipient = recipient;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
