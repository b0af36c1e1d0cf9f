/*
 * Holds one saved search or query for a User: the query text, category, search type, operator,
 * phrase, connector and sort order. Every string goes through DAOUtils.safeSet with its own limit
 * and through DAOUtils.safeGet when read. The link to the owner is normally made by User.addSql.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

import java.io.Serializable;

public class UserSql implements Serializable {

	private static final long serialVersionUID = 1L;
	private long id;
	/**
	 * The strings default to a single space, except the connector, which defaults to "and".
	 * searchOrder starts at 0.
	 */
	private String query = " ";
	private String category = " ";
	private String searchType = " ";
	private String searchOperator = " ";
	private String searchPhrase = " ";
	private String searchConnector = "and";
	private int searchOrder = 0;
	private User user;

	
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getQuery() {
		return DAOUtils.safeGet(query);
	}

	public void setQuery(String query) {
		// Limits passed to safeSet are 64 for the query, 32 for the category, 96 for the type and
		// operator, 255 for the phrase and 12 for the connector.
		this.query = DAOUtils.safeSet(query, 64);
	}

	public String getCategory() {
		return DAOUtils.safeGet(category);
	}

	public void setCategory(String category) {
		this.category = DAOUtils.safeSet(category, 32);
	}

	public String getSearchType() {
		return DAOUtils.safeGet(searchType);
	}

	public void setSearchType(String searchType) {
		this.searchType = DAOUtils.safeSet(searchType, 96);
	}

	public String getSearchOperator() {
		return DAOUtils.safeGet(searchOperator);
	}

	public void setSearchOperator(String searchOperator) {
		this.searchOperator = DAOUtils.safeSet(searchOperator, 96);
	}

	public String getSearchPhrase() {
		return DAOUtils.safeGet(searchPhrase);
	}

	public void setSearchPhrase(String searchPhrase) {
		this.searchPhrase = DAOUtils.safeSet(searchPhrase, 255);
	}

	public String getSearchConnector() {
		return DAOUtils.safeGet(searchConnector);
	}

	public void setSearchConnector(String searchConnector) {
		this.searchConnector = DAOUtils.safeSet(searchConnector,12);
	}

	public int getSearchOrder() {
		return searchOrder;
	}

	public void setSearchOrder(int searchOrder) {
		this.searchOrder = searchOrder;
	}


	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * The fields are printed in a fixed order that differs from the declaration order.
	 */
	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append("Id=");
		sb.append(this.getId());
		sb.append(",");
		sb.append("Category=");
		sb.append(this.getCategory());
		sb.append(",");
		sb.append("Query=");
		sb.append(this.getQuery());
		sb.append(",");
		sb.append("SearchPhrase=");
		sb.append(this.getSearchPhrase());
		sb.append(",");
		sb.append("SearchOperator=");
		sb.append(this.getSearchOperator());
		sb.append(",");
		sb.append("SearchConnector=");
		sb.append(this.getSearchConnector());
		sb.append(",");
		sb.append("SearchOrder=");
		sb.append(this.getSearchOrder());
		sb.append(",");
		sb.append("SearchType=");
		sb.append(this.getSearchType());
		// As in UserProperty, only the parent's id is printed, because User.toString prints the
		// query set and would otherwise recurse.
		if (this.getUser() != null) {
			sb.append(",");
			sb.append("ParentUser=");
			sb.append(this.getUser().getId());
		}
		sb.append("]");
		return sb.toString();
	}
}
