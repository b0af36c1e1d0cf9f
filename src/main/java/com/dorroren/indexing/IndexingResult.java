package com.dorroren.indexing;

/**
 * Return value of indexing
 */
public class IndexingResult {
	
	/**
	 * Constructor
	 * @param result
	 * @param emailID the id of the email itself, or null
	 */
	public IndexingResult(short result, Object emailID) {
		// Neither argument is checked. Both fields are final, so a result never changes after
		// construction.
		super();
		this.result = result;
		this.emailID = emailID;
	}

	/**
	 * outcome code of the indexing
	 */
	private final short result;
	
	/**
	 * @return the outcome code of the indexing
	 */
	public short getResult() {
		return result;
	}

	/**
	 * @return the emailID, which could legitimately be null
	 */
	public Object getEmailID() {
		return emailID;
	}

	/**
	 * may legitimately be null
	 */
	private final Object emailID;

	@Override
	public String toString() {
		return "emailID=" + emailID + ",result=" + result;
	}

}
