package com.dorroren.shared.indexing;

/**
 * A tag as the index sees it: the tag definition's natural key and the value applied.
 */
public class TagSearch {
	private final String value;
	private final String naturalID;

	/**
	 * The value comes first, then the natural ID.
	 */
	public TagSearch(String value, String naturalID) {
		this.value = value;
		this.naturalID = naturalID;
	}

	public String getValue() {
		return value;
	}

	public String getNaturalID() {
		return naturalID;
	}

	@Override
	public String toString() {
		return "TagSearch [naturalID=" + naturalID + ", value=" + value + "]";
	}
}
