/*
 * Joins a slice of IDs into one comma-separated string, such as a list for an SQL IN clause, and
 * trace-logs the result. Callers must keep start+length within the array or list; otherwise
 * indexing throws. A length of zero yields an empty string.
 */
package com.dorroren.hibernate;

import com.dorroren.dao.RTNID;
import com.dorroren.model.indexing.IndexSearchResult;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.List;

public class HibernateStringUtil {
	private static final MNLogger log = MNLoggerImpl.getMNLogger(HibernateStringUtil.class);

	public static String generateHibernateListOfIDs(RTNID[] ids, int start, int length){
		
		// Capacity guesses ten characters per element of the whole array, not just the slice.
		StringBuilder inSetBuff= new StringBuilder(10 * ids.length);
		
		int len = start + length; 
		// Example: ids {a,b,c,d}, start 1, length 2 loops i=1..2 and yields "b,c"; the comma is
		// skipped only for the first element of the slice.
		for (int i = start; i < len; i++) {
			if (i!=start)
				inSetBuff.append(',');
			inSetBuff.append(ids[i].toString());
		}
		String inSet = inSetBuff.toString();
		log.trace("inSet: " + inSet);
		return inSet; 
		
	}

	public static String generateHibernateListOfIDs(List<IndexSearchResult> ids, int start, int length){
		
		StringBuilder inSetBuff= new StringBuilder(10 * ids.size());
		
		int len = start + length; 
		for (int i = start; i < len; i++) {
			if (i!=start)
				inSetBuff.append(',');
			// Uses each result's email ID, so every element in the slice needs a non-null
			// getEmailID().
			inSetBuff.append(ids.get(i).getEmailID().toString());
		}
		String inSet = inSetBuff.toString();
		log.trace("inSet: " + inSet);
		return inSet; 
		
	}

	
}
