/*
 * Turns a comma-separated string of message ids into one read-only Hibernate "in" query. The query
 * starts at the first row and is capped at a row count the caller gives. Null or blank-only input
 * returns an empty list without touching the session. The caller decides whether duplicate roots
 * are merged.
 */
package com.dorroren.message.dao;

import com.dorroren.dao.RTNMessage;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.DistinctRootEntityResultTransformer;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class SearchDao {

	private final static String GET_MESSAGELIST_FROM_IDLIST = "from Message where id in (:ids) ";

	private final Session session;

	public SearchDao(Session session) {
		this.session = session;
	}

	public List<RTNMessage> getMessageFromCSVString(String inSet, int maximumResultsToReturn,
			boolean distinctRootTransformer) {
		List<Long> ids = parseIdList(inSet);
		// Returning early avoids binding an empty "in" list; this also covers null input, since
		// parseIdList returns an empty list for it.
		if (ids.isEmpty()) {
			return new ArrayList<RTNMessage>();
		}
		Query q = session.createQuery(GET_MESSAGELIST_FROM_IDLIST).setReadOnly(true).setFirstResult(0).setMaxResults(maximumResultsToReturn);
		q.setParameterList("ids", ids);
		List<RTNMessage> g = (distinctRootTransformer) ? DistinctRootEntityResultTransformer.INSTANCE
				.transformList(q.list()) : q.list();

		return g;

	}

	// Blank tokens are skipped, so "1, ,2," yields [1, 2]. A token that is not numeric makes
	// Long.valueOf throw NumberFormatException.
	private static List<Long> parseIdList(String inSet) {
		List<Long> ids = new ArrayList<Long>();
		if (inSet == null) {
			return ids;
		}
		for (String token : inSet.split(",")) {
			String t = token.trim();
			if (t.length() > 0) {
				ids.add(Long.valueOf(t));
			}
		}
		return ids;
	}

}
