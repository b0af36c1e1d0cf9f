package com.dorroren.tagging.rules.interfaces;

/**
 * The result of an action
 *
 */
public class ActionResult {
	
	/**
	 * All three flags are final and set only by the constructor, so a result cannot change after
	 * the action returns. It can be kept or shared as it is.
	 */
	private final boolean abort;
	private final boolean affectsDB;
	private final boolean affectsIndex;
	
	public ActionResult(final boolean abort, final boolean affectsDB, final boolean affectsIndex) {
		this.abort = abort;
		this.affectsDB = affectsDB;
		this.affectsIndex = affectsIndex;
	}

	/**
	 * True if subsequent rules that fire should be aborted
	 * @return the abort
	 */
	public boolean isAbort() {
		return abort;
	}

	/**
	 * True if this action affects the persistent store
	 * @return the affectsDB
	 */
	public boolean isAffectsDB() {
		return affectsDB;
	}

	/**
	 * True if the action affects the index
	 * @return the affectsIndex
	 */
	public boolean isAffectsIndex() {
		return affectsIndex;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	
	@Override
	public String toString() {
		return "ActionResult [abort=" + abort + ", affectsDB=" + affectsDB
				+ ", affectsIndex=" + affectsIndex + "]";
	}
}
