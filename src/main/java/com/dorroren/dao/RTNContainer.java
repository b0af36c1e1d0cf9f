package com.dorroren.dao;

/**
 * Something stored in the message tree that can hold messages: a folder (type 1) or a message (type 2).
 */
public interface RTNContainer {

	/**
	 * RTNID prints as the bare id, so these ids join straight into "in (...)" lists.
	 */
	RTNID getObjectId();

	RTNContainer getParentContainer();

	int getType();
}
