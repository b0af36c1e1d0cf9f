/*
 * Attaches one name/value row with a type number and an order to an Email. Nothing here interprets
 * the type or sorts by order, and the strings are kept as given.
 */
package com.dorroren.dao;

/**
 * A name/value property of a 2.x email (table t_msg_properties).
 */
public class EmailProperty {

	private long id;
	private Email email;
	private String name;
	private String value;
	private int type;
	private int order;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Email getEmail() {
		return email;
	}

	public void setEmail(Email email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
