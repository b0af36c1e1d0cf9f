/*
 * Reads, searches and prunes audit rows through a caller-supplied Hibernate session. The age-based
 * cleanup opens a transaction and passes the session to HappyHibernate afterwards, while the other
 * methods do not close it. A search runs doQuery, which calls buildQuery to write constraints into
 * the AuditQueryParams object and assemble HQL. doQuery then binds the matching named parameters
 * and records their values back on that object.
 */
package com.dorroren.message.dao;

import com.dorroren.dao.Audit;
import com.dorroren.dao.RTNID;
import com.dorroren.hibernate.HappyHibernate;
import com.dorroren.utils.StringUtils;

import java.util.List;
import java.util.Vector;

import org.hibernate.Query;
import org.hibernate.Session;

public class AuditDao {
	private final static String GET_ALLAUDIT_BY_MESSAGE_PK = "select a from Audit a  where a.nodeid=:nid order by a.dt desc";
	private final static String DELETE_AUDIT_BY_AGE = "delete Audit a where a.dt <=:dt";
	private final static String DELETE_AUDIT_PROPERTY_BY_AGE = "delete AuditProperty a where a.dt <=:dt";
	private final Session session;

	public AuditDao(Session session) {
		this.session = session;
	}

	/**
	 * Removes rows whose dt is at or below the argument, property rows before audit rows, and
	 * returns only the audit row count. The finally block passes the session to
	 * HappyHibernate.closeHibernate with a flag that is set only when a RuntimeException escaped,
	 * and that exception is rethrown.
	 */
	public int cleanOldAuditLogs(long removeItemsOlderThanSeconds) {
		boolean exception = false;
		try {
			session.beginTransaction();
			
			Query q = session.createQuery(DELETE_AUDIT_PROPERTY_BY_AGE);
			q.setLong("dt", removeItemsOlderThanSeconds);
			q.executeUpdate();
			// clean Audit table
			q = session.createQuery(DELETE_AUDIT_BY_AGE);
			q.setLong("dt", removeItemsOlderThanSeconds);
			return q.executeUpdate();
	
		} catch (RuntimeException e) {
			exception = true;
			throw e;
		} finally {
			HappyHibernate h = new HappyHibernate(session);
			h.closeHibernate(exception);
		}
	}

	public List<Audit> getAllAuditRecordsForMessage(RTNID key, int maximumResultsToReturn) {
		Query q = session.createQuery(GET_ALLAUDIT_BY_MESSAGE_PK).setReadOnly(true);
		q.setMaxResults(maximumResultsToReturn);
		// The id is parsed as a long, with -1 as the fallback.
		q.setLong("nid", StringUtils.stringToLong(key.getId().toString(), -1L));
		java.util.List<Audit> list = q.list();
		return list;
	}

	/**
	 * Writes into the caller's arrays. A type paired with an empty phrase is blanked, and mailbox,
	 * userid and jobname phrases are lowercased. Each recognized type sets myConstraint[i] to a
	 * clause bound to :sp<i>. Only two constraint slots exist, so at most two phrases are
	 * expected. Returns null when there is no session.
	 */
	private String buildQuery(AuditQueryParams searchParameters) {
		String listit = "";

		if (session == null)
			return null;
		for (int i = 0; i < searchParameters.getSearchPhrase().length; i++) {
			if(searchParameters.getSearchPhrase()[i].length()==0)
				searchParameters.getSearchType()[i]="";
			// these constructs are here for readability, we could just form them by concatenating some string pieces
			if (searchParameters.getSearchType()[i].equals("mailbox")) {
				searchParameters.getMyConstraint()[i] = " and a.targetUserid like :sp" + i;
				searchParameters.getSearchPhrase()[i] = searchParameters.getSearchPhrase()[i].toLowerCase();
			}
			if (searchParameters.getSearchType()[i].equals("userid")) {
				searchParameters.getMyConstraint()[i] = " and a.actorUserid like :sp" + i;
				searchParameters.getSearchPhrase()[i] = searchParameters.getSearchPhrase()[i].toLowerCase();
			}
			if (searchParameters.getSearchType()[i].equals("ip")) {
				searchParameters.getMyConstraint()[i] = " and a.ip like :sp" + i;
			}
			if (searchParameters.getSearchType()[i].equals("jobname")) {
				searchParameters.getMyConstraint()[i] = " and a.jobname like :sp" + i;
				searchParameters.getSearchPhrase()[i] = searchParameters.getSearchPhrase()[i].toLowerCase();

			}
			if (searchParameters.getSearchType()[i].equals("info")) {
				searchParameters.getMyConstraint()[i] = " and a.name like :sp" + i;
			}
		}
		//
		// Add 'action' rows into this query
		//
		if (searchParameters.getActionSize()>0 && searchParameters.getActionSize()<searchParameters.getUnfriendlyListSize()) {
			// The action filter is built only for at least one action and fewer actions than
			// getUnfriendlyListSize(); otherwise the constructor's eventConstraint stays. Three
			// actions yield in (:ev0,:ev1,:ev2).
			for (int i = 0; i < searchParameters.getActionSize(); i++) {
				if (listit.length() == 0) {
					listit = ":ev" + i;
				} else {
					listit += ",:ev" + i;
				}
			}
			searchParameters.setEventConstraint("and a.action in (" + listit + ")");
		}

		// sortBy and order are spliced into the text rather than bound, so they are validated
		// first.
		checkOrdering(searchParameters.getSortBy(), searchParameters.getOrder());
		// uuidRestriction sits directly before the date clause, so it must be empty or end with a
		// connective and a space.
		String hibQuery = "select a " + " from Audit a " + " where " + searchParameters.getUuidRestriction()
				+ "a.dt >= :lowbound and a.dt <= :upbound " + searchParameters.getMyConstraint()[0] + searchParameters.getMyConstraint()[1] + " "
				+ searchParameters.getEventConstraint() + " order by a." + searchParameters.getSortBy() + " " + searchParameters.getOrder();
		return hibQuery;
	}

	/**
	 * Accepts identifier characters and dots, so dt and a.dt pass but dt desc fails on the space.
	 * order may be null, blank, asc or desc in any case.
	 */
	private static void checkOrdering(String sortBy, String order) {
		if (sortBy == null || sortBy.length() == 0)
			throw new IllegalArgumentException("Invalid sort property");
		for (int i = 0; i < sortBy.length(); i++) {
			char c = sortBy.charAt(i);
			if (!Character.isJavaIdentifierPart(c) && c != '.')
				throw new IllegalArgumentException("Invalid sort property");
		}
		if (order != null && order.trim().length() > 0 && !order.trim().equalsIgnoreCase("asc")
				&& !order.trim().equalsIgnoreCase("desc"))
			throw new IllegalArgumentException("Invalid sort order");
	}

	public List<Audit> doQuery(AuditQueryParams searchParameters, int offset, int maximumResultsToReturn) {
		Query q = null;
		String hibQuery = null;
		hibQuery = buildQuery(searchParameters);
		Vector<String> bp = new Vector();
		// Attached before the null check, so a null return still leaves an empty vector on the
		// params.
		searchParameters.setBoundParameters(bp);

		if (hibQuery == null)
			return null;

		q = session.createQuery(hibQuery).setReadOnly(true);
		q.setLong("lowbound", searchParameters.getDateBegin());
		q.setLong("upbound", searchParameters.getDateEnd());
		bp.add(searchParameters.getDateBegin() + "");
		bp.add(searchParameters.getDateEnd() + "");

		// A non-empty slot marks a recognized type. The phrase is bound with a trailing % for a
		// prefix match, while bp records it without the %.
		for (int i = 0; i < searchParameters.getSearchType().length; i++) {
			if (searchParameters.getMyConstraint()[i].length() > 0) {
				q.setString("sp" + i, searchParameters.getSearchPhrase()[i] + "%");
				bp.add(searchParameters.getSearchPhrase()[i]);
			}

		}
		if (searchParameters.getEventConstraint().length() > 0) {
			for (int ii = 0; ii < searchParameters.getActionSize(); ii++) {
				q.setString("ev" + ii, (String) searchParameters.getActions().get(ii));
				bp.add(((String) searchParameters.getActions().get(ii)));
			}
		}
		q.setFirstResult(offset);
		// getQueryString yields placeholders, not values, which is why bp keeps the values.
		searchParameters.setQuery(q.getQueryString());
		q.setMaxResults(maximumResultsToReturn);
		java.util.List<Audit> r = q.list();
		return r;

	}
}
