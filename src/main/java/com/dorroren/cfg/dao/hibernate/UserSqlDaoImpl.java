/*
 * Reads and deletes UserSql rows belonging to a user, selected by userId alone, by one query name,
 * by a set of query names, or by excluding one query name. Finders return the Hibernate template's
 * result and wrap failures in RetainConfigDataAccessException. The two delete methods reuse a
 * finder, delete every returned entity and return how many were found.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.UserSql;

import java.util.Collection;
import java.util.List;

public class UserSqlDaoImpl extends GenericDao<UserSql> {
	@Override
	protected Class<UserSql> getDomainClass() {
		return UserSql.class;
	}
	
	public List<UserSql> getByUserId(String userId) throws RetainConfigDataAccessException {
		List<UserSql> infoList = null;
		try {
			Object[] criteria = new Object[] {userId};
			infoList = getHibernateTemplate().find("select p from UserSql as p join fetch p.user as u where u.userId = ? ", criteria);
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return infoList;
	}

	/**
	 * queryName is compared with p.query, and results are ordered by searchOrder. The user is
	 * joined but not fetched.
	 */
	public List<UserSql> getByUserIdAndQueryName(String userId, String queryName)throws RetainConfigDataAccessException {
		List<UserSql> infoList = null;
		try {
			Object[] criteria = new Object[]{userId, queryName};
			infoList = getHibernateTemplate().find("Select p from UserSql as p join p.user as u where u.userId = ? and p.query = ? order by p.searchOrder ", criteria);
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return infoList;
	}

	/**
	 * " and p.query in (?,...)" is built only for a non-empty collection; with null or empty names
	 * every row of the user is returned.
	 */
	public List<UserSql> getByUserIdAndQueryNameList(String userId, Collection<String> queryNames) throws RetainConfigDataAccessException{
		List<UserSql> infoList = null;
		try {
			int objLength;
			// An empty but non-null collection still gives length 1, which matches the single ?
			// for userId.
			objLength = (queryNames == null) ? 1 : 1 + queryNames.size();
			Object[] criteria = new Object[objLength];
			criteria[0] = userId;
			StringBuilder sb = new StringBuilder();
			if((queryNames != null) && (!queryNames.isEmpty()))
			{
				// let p.query in (?,?,?...)
				sb.append(" and p.query in (");
				int index =1;
				for (String string : queryNames) {
					sb.append("?");
					criteria[index] = string;
					// For 2 names, index 1 adds a comma and index 2 does not, giving "(?,?)".
					if(index < queryNames.size())
					{
						sb.append(",");
					}
					index++;
				}
				sb.append(")");
			}
			infoList = getHibernateTemplate().find("select p from UserSql as p join fetch p.user as u where u.userId = ? "+sb.toString(),criteria);
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return infoList;
	}

	/**
	 * Returns the user's rows whose query differs from notQueryName.
	 */
	public List<UserSql> getByUserIdAndNotQueryName(String userId,String notQueryName)throws RetainConfigDataAccessException {
		List<UserSql> infoList = null;
		try {
			Object[] criteria = new Object[]{userId, notQueryName};
			infoList = getHibernateTemplate().find("select p from UserSql as p join fetch p.user as u where u.userId = ? and p.query <> ? ",criteria);
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return infoList;
	}

	/**
	 * This catch takes every Exception, so a RetainConfigDataAccessException from the lookup is
	 * wrapped again instead of being rethrown as is.
	 */
	public int deleteByUserIdAndQueryName(String userId,String queryName) throws RetainConfigDataAccessException {
		List<UserSql> infoList = null;
		try {
			infoList = getByUserIdAndQueryName(userId, queryName);
			if(infoList == null)
				return 0;
			for(UserSql info : infoList) {
				delete(info);
			}
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		// The count is the size of the finder's list, meaning the number of rows found and
		// deleted.
		return infoList.size();
	}

	public int deleteByUserId(String userId)throws RetainConfigDataAccessException {
		List<UserSql> infoList = null;
		try {
			infoList = getByUserId(userId);
			if(infoList == null)
				return 0;
			for(UserSql info : infoList) {
				delete(info);
			}
		} catch(RetainConfigDataAccessException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return infoList.size();
	}
}
