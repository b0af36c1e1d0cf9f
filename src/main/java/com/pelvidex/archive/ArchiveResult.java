package com.pelvidex.archive;

/**
 * The outcome of archiving one document: how many new items, the message id and its parent's id.
 */
public class ArchiveResult {

	private int newCount;
	/**
	 * Both ids are Long and the constructor accepts null for either.
	 */
	private Long emailID;
	private Long parentID;

	public ArchiveResult(int newCount, Long emailID, Long parentID) {
		this.newCount = newCount;
		this.emailID = emailID;
		this.parentID = parentID;
	}

	public int getNewCount() {
		return newCount;
	}

	public Long getEmailID() {
		return emailID;
	}

	public Long getParentID() {
		return parentID;
	}
}
