/*
 * Carries the inputs of an audit search and receives what AuditDao.doQuery derives from them:
 * per-phrase constraint clauses, the action filter, the bound parameter values and the final query
 * text. Getters hand out the arrays and list themselves, so writes made by the DAO are visible to
 * the caller.
 */
package com.dorroren.message.dao;

import java.util.ArrayList;
import java.util.Vector;

public class AuditQueryParams {

	public AuditQueryParams(String[] searchPhrase, String[] searchType, long dateBegin, long dateEnd,
			int unfriendlyListSize, ArrayList<String> actions, String eventConstraint, String uuidRestriction,
			String sortBy, String order) {
		this.order = order;
		this.uuidRestriction = uuidRestriction;
		this.searchPhrase = searchPhrase;
		this.searchType = searchType;
		this.dateBegin = dateBegin;
		this.dateEnd = dateEnd;
		this.unfriendlyListSize = unfriendlyListSize;
		this.actions = actions;
		this.eventConstraint = eventConstraint;
		this.sortBy = sortBy;
	}

	private final String[] searchPhrase;
	private final String[] searchType;
	/**
	 * Exactly two slots, matching the two that AuditDao concatenates into the query; an empty
	 * string means no constraint.
	 */
	private final String[] myConstraint = { "", "" };
	private final long dateBegin;
	private final long dateEnd;
	private final String uuidRestriction;
	private final String order;
	private final int unfriendlyListSize;
	private ArrayList<String> actions = new ArrayList();
	/**
	 * Must not be null because doQuery calls length() on it. An empty string means no action
	 * filter unless buildQuery replaces it.
	 */
	private String eventConstraint;

	private final String sortBy;
	private Vector<String> boundParameters;

	public String[] getSearchPhrase() {
		return searchPhrase;
	}

	public String[] getSearchType() {
		return searchType;
	}

	
	public String[] getMyConstraint() {
		return myConstraint;
	}

	public long getDateBegin() {
		return dateBegin;
	}

	public long getDateEnd() {
		return dateEnd;
	}

	public int getUnfriendlyListSize() {
		return unfriendlyListSize;
	}

	public String getEventConstraint() {
		return eventConstraint;
	}

	public int getActionSize() {
		return actions.size();
	}

	public String getUuidRestriction() {
		return uuidRestriction;
	}

	public void setEventConstraint(String eventConstraint) {
		this.eventConstraint = eventConstraint;
	}

	public String getSortBy() {
		return sortBy;
	}

	public String getOrder() {
		return order;
	}

	public Vector<String> getBoundParameters() {
		return boundParameters;
	}

	public void setBoundParameters(Vector<String> boundParameters) {
		this.boundParameters = boundParameters;
	}

	public ArrayList<String> getActions() {
		return actions;
	}

	/**
	 * Empty until doQuery stores the HQL text it ran.
	 */
	private String query = "";

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

}
