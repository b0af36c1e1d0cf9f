package com.dorroren.dao.social;

/**
 * Links a 2.x node id to the id of the 3.x message it became (legacy_ids).
 */
public class LegacyID {

	private long id;
	/**
	 * Both ids are plain longs rather than object references, so a LegacyID links the 2.x node and
	 * the 3.x message without loading either.
	 */
	private long legacyID;
	private long messageID;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getLegacyID() {
		return legacyID;
	}

	public void setLegacyID(long legacyID) {
		this.legacyID = legacyID;
	}

	public long getMessageID() {
		return messageID;
	}

	public void setMessageID(long messageID) {
		this.messageID = messageID;
	}
}
