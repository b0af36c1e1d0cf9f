package com.dorroren.dao;

/**
 * A mailbox folder of the message tree.
 */
public interface RTNFolder extends RTNContainer {

	/**
	 * Only setters: reading name or naturalId is not part of this interface.
	 */
	void setName(String name);

	void setNaturalId(String naturalId);

	void setParentContainer(RTNContainer parent);
}
