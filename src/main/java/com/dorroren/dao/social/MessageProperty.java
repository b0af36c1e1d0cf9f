/*
 * Links a message to a pooled Name and Value row, adding a type and an order. getName and getValue
 * look through those rows to give the plain strings that RTNProperty requires.
 */
package com.dorroren.dao.social;

import com.dorroren.dao.RTNProperty;

/**
 * A property of a message (t_message_properties): a pooled name and value with a type and an order.
 */
public class MessageProperty implements RTNProperty {

	private long id;
	private Message message;
	/**
	 * Points to a shared name row, so renaming that Name changes the name seen by every property
	 * that uses it.
	 */
	private Name keyName;
	private Value keyValue;
	private int type;
	private int order;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public Name getKeyName() {
		return keyName;
	}

	public void setKeyName(Name keyName) {
		this.keyName = keyName;
	}

	public Value getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(Value keyValue) {
		this.keyValue = keyValue;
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

	public String getName() {
		// Returns null when no name row is set, instead of failing.
		return getKeyName() == null ? null : getKeyName().getName();
	}

	public String getValue() {
		return getKeyValue() == null ? null : getKeyValue().getValue();
	}
}
