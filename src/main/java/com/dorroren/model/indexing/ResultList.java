package com.dorroren.model.indexing;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * Container for search result list. Holds the search results and the total
 * hits.
 * 
 *
 */
public class ResultList implements Serializable {

	static final long serialVersionUID = 48761287468277L;

	private final List<IndexSearchResult> searchResults;
	private final long totalHits;

	/**
	 * Both values are stored as given; totalHits is not checked against the list size, so it can
	 * be larger than the number of results held.
	 */
	public ResultList(List<IndexSearchResult> searchResults, long totalHits) {
		this.searchResults = searchResults;
		this.totalHits = totalHits;
	}

	/**
	 * @return the totalHits
	 */
	public long getTotalHits() {
		return totalHits;
	}

	/**
	 * @return the searchResults
	 */
	public List<IndexSearchResult> getSearchResults() {
		return searchResults;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ResultList [searchResults=");
		builder.append(searchResults);
		builder.append(", totalHits=");
		builder.append(totalHits);
		builder.append("]");
		return builder.toString();
	}

}
