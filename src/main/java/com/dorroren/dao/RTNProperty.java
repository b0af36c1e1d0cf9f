package com.dorroren.dao;

/**
 * A name/value property of a message.
 */
public interface RTNProperty {

	/**
	 * Name and value may be null: MessageProperty returns null when no pooled name or value is
	 * linked.
	 */
	String getName();

	String getValue();

	int getType();

	int getOrder();
}
