/*
 * Immutable result of one delete page: whether more results remain, and an offset step stored as
 * int but returned widened to long.
 */
package com.dorroren.model.indexing;

public class DeletePageResult {

	private final boolean hasMoreResults;
	private final int addToOffset;
	public DeletePageResult(boolean hasMoreResults, int addToOffset) {
		super();
		this.hasMoreResults = hasMoreResults;
		this.addToOffset = addToOffset;
	}
	public boolean isHasMoreResults() {
		return hasMoreResults;
	}
	public long getAddToOffset() {
		return addToOffset;
	}
	
}
