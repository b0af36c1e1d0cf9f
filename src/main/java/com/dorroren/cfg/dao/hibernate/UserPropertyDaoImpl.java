/*
 * Reads and deletes UserProperty rows through HQL run by the inherited Hibernate template. Rows
 * are filtered by the owning user's userId, by property name, or by name and value. Every method
 * wraps a failure in RetainConfigDataAccessException. The delete methods first call the matching
 * finder and then remove each returned entity with the inherited delete, so they return the number
 * of rows found. Most finders fetch-join the user so it is loaded together with each property.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.UserProperty;

import java.util.ArrayList;
import java.util.List;

public class UserPropertyDaoImpl extends GenericDao<UserProperty> {
	@Override
	protected Class<UserProperty> getDomainClass() {
		return UserProperty.class;
	}
	
	/**
	 * Positional parameters bind in array order: userId to the first ? and propertyName to the
	 * second. All matching rows are returned as the template gives them.
	 */
	public List<UserProperty> getListByUserIdAndPropertyName(String userId, final String propertyName) throws RetainConfigDataAccessException {
		List<UserProperty> infoList = null;
		try {
			Object[] criteria = new Object[] { userId, propertyName };
			infoList = getHibernateTemplate().find("Select p from UserProperty as p join fetch p.user as u where u.userId = ? and p.propertyName = ?", criteria);
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return infoList;
	}
	
	/**
	 * Returns the first row of the list lookup, or null when nothing matches. The query has no
	 * order by, so if several rows share the name, which one comes first is not fixed.
	 */
	public UserProperty getByUserIdAndPropertyName(String userId, final String propertyName) throws RetainConfigDataAccessException {
		UserProperty resUserProperty = null;
		List<UserProperty> infoList = null;
		try {
			infoList = getListByUserIdAndPropertyName(userId, propertyName);
			if((infoList != null)&&(!infoList.isEmpty())) {
				resUserProperty = infoList.get(0);
			}
		} catch(RetainConfigDataAccessException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return resUserProperty;
	}
	
	/**
	 * Only the propertyName of each sample entry is used and its other fields are ignored. A null
	 * or empty sample returns every property of the user.
	 */
	public List<UserProperty> getListByUserPropertyExample(String userId, List<UserProperty> sample) throws RetainConfigDataAccessException {
		List<UserProperty> list = null;
		try {
			// Slot 0 holds userId and slots 1..n hold the sample names, so the array length must
			// match the number of ? markers built below.
			Object[] criteria = new Object[1 + (sample == null ? 0 : sample.size())];
			criteria[0] = userId;
			StringBuilder sb = new StringBuilder();
			sb.append("Select p from UserProperty as p join fetch p.user as u where u.userId = ? ");
			if((sample != null)&&(sample.size() > 0)) {
				int size = sample.size();
				int i = 0;
				sb.append(" and p.propertyName in (");
				for(UserProperty sampleProp : sample) {
					i++;
					criteria[i] = sampleProp.getPropertyName();
					sb.append("?");
					// add comma(,) when string have more than one condition.
					if(i < size) {
						sb.append(",");
					}
				}
				sb.append(")");
			}
			list = getHibernateTemplate().find(sb.toString(), criteria);
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return list;
	}
	
	/**
	 * Returns how many rows were deleted, or 0 when none matched.
	 */
	public int deleteByUserIdAndPropertyName(String userId, final String propertyName) throws RetainConfigDataAccessException {
		int resInt = 0;
		List<UserProperty> infoList = null;
		try {
			infoList = getListByUserIdAndPropertyName(userId, propertyName);
			if((infoList == null)||(infoList.isEmpty())) {
				return 0;
			}
			for(UserProperty info : infoList) {
				delete(info);
			}
			resInt = infoList.size();
		} catch(RetainConfigDataAccessException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return resInt;
	}
	
	/**
	 * Matches across all users, and the user is fetched so callers can tell whose property each
	 * row is.
	 */
	public List<UserProperty> getByPropertyNameAndValue(String propertyName, final String propertyValue) throws RetainConfigDataAccessException {
		List<UserProperty> infoList = null;
		try {
			Object[] criteria = new Object[] { propertyName, propertyValue };
			infoList = getHibernateTemplate().find("Select p from UserProperty as p join fetch p.user as u where p.propertyName = ? and p.propertyValue = ?", criteria);
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return infoList;
	}

	/**
	 * Uses the same find-then-delete steps as deleteByUserIdAndPropertyName, but covers every
	 * user's rows with the given name and value.
	 */
	public int deleteByPropertyNameAndValue(String propertyName, final String propertyValue) throws RetainConfigDataAccessException {
		int resInt = 0;
		List<UserProperty> infoList = null;
		try {
			infoList = getByPropertyNameAndValue(propertyName, propertyValue);
			if((infoList == null)||(infoList.isEmpty())) {
				return 0;
			}
			for(UserProperty info : infoList) {
				delete(info);
			}
			resInt = infoList.size();
		} catch(RetainConfigDataAccessException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return resInt;
	}

	public List<UserProperty> getByUserId(String userId) throws RetainConfigDataAccessException {
		List<UserProperty> infoList = null;
		try {
			Object[] criteria = new Object[] { userId };
			infoList = getHibernateTemplate().find("Select p from UserProperty as p join fetch p.user as u where u.userId = ? ",criteria);
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return infoList;
	}

	/**
	 * Unlike the other finders this uses a plain join, so the user is not fetched. Results are
	 * sorted by property name descending, and a null result becomes an empty list.
	 */
	public List<UserProperty> getByUserIdAndPropertyNames(String userId, final String[] propertyNameArray) throws RetainConfigDataAccessException {
		List<UserProperty> infoList =null;
		try {
			// One slot holds userId and there is one more per name; with a null array only userId
			// is bound.
			Object[] criteria = new Object[ propertyNameArray != null ? propertyNameArray.length+1 :1 ];
			criteria[0] = userId;
			StringBuffer sb = new StringBuffer("select p from UserProperty as p join p.user as u where u.userId = ? ");
			int i = 1;
			if(propertyNameArray != null && propertyNameArray.length >0)
			{
				sb.append(" and p.propertyName in ( ");
				for(String name : propertyNameArray)
				{
					sb.append(" ? ");
					criteria[i] = name;
					i++;
					// i is incremented before the test, so for 3 names commas follow i=2 and i=3
					// but not i=4, giving "( ? , ? , ? )".
					if(i <= propertyNameArray.length)
						sb.append(",");
				}
				sb.append(")");
			}
			sb.append(" order by p.propertyName desc ");
			infoList = getHibernateTemplate().find(sb.toString(), criteria);
			if(infoList != null)
				return infoList;
			else
				return new ArrayList<UserProperty>();
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
	}
}
