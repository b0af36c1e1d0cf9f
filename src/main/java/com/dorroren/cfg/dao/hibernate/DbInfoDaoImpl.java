/*
 * Reads, writes and deletes DbInfo property rows through the inherited Hibernate template, each
 * row keyed by property name and server id. Single-row lookups take the first match of the list
 * queries. The local lookup uses the server id that ASConfig reports, and the global lookup uses
 * the fixed id "0". createOrSet builds on the local lookup to insert or update a value, and the
 * delete methods load the matching rows and remove them one at a time through the inherited
 * delete. Every failure leaves as RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.DbInfo;
import com.pelvidex.cfg.ASConfig;

import java.util.List;

public class DbInfoDaoImpl extends GenericDao<DbInfo> {

	/**
	 * Looks the name up under the server id ASConfig reports for this server. The query has no
	 * ordering, so when several rows match, the database decides which comes first. Returns null
	 * when nothing matches.
	 */
	public DbInfo getByPropertyName(final String propertyName) throws RetainConfigDataAccessException {
		try {
			List<DbInfo> list = getListByPropertyName(propertyName, ASConfig.getCfg().getServerID());
			return (list == null || list.isEmpty()) ? null : list.get(0);
		}
		catch (RetainConfigDataAccessException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}

	/**
	 * Same lookup as getByPropertyName, but under the fixed server id "0".
	 */
	public DbInfo getGlobalByPropertyName(final String propertyName) throws RetainConfigDataAccessException {
		try {
			List<DbInfo> list = getListByPropertyName(propertyName, "0");
			return (list == null || list.isEmpty()) ? null : list.get(0);
		}
		catch (RetainConfigDataAccessException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}

	/**
	 * Returns the first row that matches all three columns, or null.
	 */
	public DbInfo getByPropertyNameAndValue(final String propertyName, final String propertyValue, final String serverId)
			throws RetainConfigDataAccessException {
		try {
			List<DbInfo> list = getHibernateTemplate().find("from DbInfo where propertyName = ? and propertyValue = ? and serverId = ?",
					new Object[] { propertyName, propertyValue, serverId });
			return (list == null || list.isEmpty()) ? null : list.get(0);
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	public List<DbInfo> getListByPropertyName(final String propertyName, final String serverId) throws RetainConfigDataAccessException {
		try {
			List<DbInfo> list = getHibernateTemplate().find("from DbInfo where propertyName = ? and serverId = ?",
					new Object[] { propertyName, serverId });
			return list;
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	/**
	 * propertyGroup is bound as a boxed Integer and compared with the stored group column.
	 */
	public List<DbInfo> getListByPropertyNameAndGroup(final String propertyName, final int propertyGroup, final String serverId) throws RetainConfigDataAccessException {
		try {
			List<DbInfo> list = getHibernateTemplate().find("from DbInfo d where d.propertyName = ?  and d.propertyGroup=? and d.serverId = ?",
					new Object[] { propertyName, propertyGroup, serverId });
			return list;
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	public List<DbInfo> getListByPropertyGroup(final int propertyGroup, final String serverId) throws RetainConfigDataAccessException {
		try {
			List<DbInfo> list = getHibernateTemplate().find("from DbInfo d where d.propertyGroup = ? and d.serverId = ?",
					new Object[] { propertyGroup, serverId });
			return list;
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}

	public List<DbInfo> getByRemoveWhen(final int removeWhen, final String serverId) throws RetainConfigDataAccessException {
		try {
			List<DbInfo> list = getHibernateTemplate().find("from DbInfo where removeWhen = ? and serverId = ?", new Object[] { removeWhen, serverId });
			return list;
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}

	/**
	 * Loads every row with the given removeWhen under the server, deletes them one at a time and
	 * returns how many were deleted, or 0 when none match. For example, three matching rows give
	 * three delete calls and a result of 3.
	 */
	public int deleteByRemoveWhen(int removeWhen, String serverId) throws RetainConfigDataAccessException {
		try {
			List<DbInfo> list = getByRemoveWhen(removeWhen, serverId);
			if (list == null || list.isEmpty()) {
				return 0;
			}
			for (DbInfo info : list) {
				delete(info);
			}
			return list.size();
		}
		catch (RetainConfigDataAccessException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}

	/**
	 * Same load-then-delete pattern as deleteByRemoveWhen, keyed on the property name; returns the
	 * count deleted.
	 */
	public int deleteByPropertyName(String propertyName, String serverId) throws RetainConfigDataAccessException {
		try {
			List<DbInfo> list = getListByPropertyName(propertyName, serverId);
			if (list == null || list.isEmpty()) {
				return 0;
			}
			for (DbInfo info : list) {
				delete(info);
			}
			return list.size();
		}
		catch (RetainConfigDataAccessException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}

	/**
	 * Overload that uses property group 0 for a newly created row.
	 */
	public boolean createOrSet(String propertyName, String propertyValue, int removeWhen, String globalScope) throws RetainConfigDataAccessException {
		return createOrSet(propertyName, propertyValue, 0, removeWhen, globalScope);
	}

	/**
	 * Inserts or updates under the local server id. If getByPropertyName finds no row, a new
	 * DbInfo is built from all the arguments. Otherwise the existing row keeps its own group,
	 * removeWhen and scope, and only its value changes. Returns true only when a row was created.
	 */
	public boolean createOrSet(String propertyName, String propertyValue, int propertyGroup, int removeWhen, String globalScope)
			throws RetainConfigDataAccessException {
		try {
			boolean newItem = false;
			DbInfo info = getByPropertyName(propertyName);
			if (info == null) {
				newItem = true;
				info = new DbInfo(propertyName, propertyValue, propertyGroup, removeWhen, globalScope);
			}
			// On an existing row this is the only change; on a new row it sets the value the
			// constructor already received.
			info.setPropertyValue(propertyValue);
			save(info);
			return newItem;
		}
		catch (RetainConfigDataAccessException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}

	@Override
	protected Class<DbInfo> getDomainClass() {
		return DbInfo.class;
	}
	
}
