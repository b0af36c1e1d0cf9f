/*
 * Immutable, serializable pairing of an RTNID with a document id of any type. Serialization
 * succeeds only if both the RTNID and the docID object are themselves serializable at runtime.
 */
package com.dorroren.model.indexing;

import com.dorroren.dao.RTNID;

import java.io.Serializable;

public class IndexSearchResult implements Serializable {

	private static final long serialVersionUID = 1L;
	private final RTNID emailID;
	private final Object docID;
	
	public IndexSearchResult(RTNID emailID, Object docID) {
		super();
		this.emailID = emailID;
		this.docID = docID;
	}
	public RTNID getEmailID() {
		return emailID;
	}
	public Object getDocID() {
		return docID;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IndexSearchResult [docID=");
		builder.append(docID);
		builder.append(", emailID=");
		builder.append(emailID);
		builder.append("]");
		return builder.toString();
	}
	
	
}
