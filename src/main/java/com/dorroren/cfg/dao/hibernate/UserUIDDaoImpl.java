/*
 * Looks up and deletes UserUID records linked to a user, keyed by the uid string and an integer
 * uidType. The generic type finder binds enum ordinals into an IN list, and getPrimaryUID and
 * getProxies are thin wrappers that pass it one type each. Other queries embed the literal type
 * codes 2 and 0. Failures are wrapped in RetainConfigDataAccessException, except in getByUID.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.InternalUID;
import com.dorroren.cfg.model.UserUID;
import com.dorroren.cfg.model.enumerator.UIDTypes;

import java.util.ArrayList;
import java.util.List;

public class UserUIDDaoImpl extends GenericDao<UserUID> {

	@Override
	protected Class<UserUID> getDomainClass() {
		return UserUID.class;
	}

	/**
	 * Matches only rows with uidType 2 and returns the first match, or null.
	 */
	public UserUID getByUserIdAndProxyUid(String userId, String proxyUid) throws RetainConfigDataAccessException {
		UserUID uid = null;
		List<UserUID> infoList = null;
		try {
			Object[] criteria = new Object[] { userId, proxyUid };
			infoList = getHibernateTemplate().find("Select p from UserUID as p join fetch p.user as u where u.userId = ? and p.uid = ? and p.uidType=2", criteria);
			if((infoList != null)&&(!infoList.isEmpty())) {
				uid = infoList.get(0);
			}
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return uid;
	}

	/**
	 * Returns the user's first primary UID, or null; exceptions from the finder propagate
	 * unchanged.
	 */
	public UserUID getPrimaryUID(String userId) throws RetainConfigDataAccessException {
		UserUID uid = null;
		List<UIDTypes> u = new ArrayList<UIDTypes>();
		u.add(UIDTypes.primary);
		List<UserUID> list = getByUserIdAndUIDType(userId, u);
		if((list != null)&&(!list.isEmpty())) {
			uid = list.get(0);
		}
		return uid;
	}

	/**
	 * Never returns null; an empty list means the user has no proxies.
	 */
	public List<UserUID> getProxies(String userId) throws RetainConfigDataAccessException {
		List<UserUID> uid = null;
		List<UIDTypes> u = new ArrayList<UIDTypes>();
		u.add(UIDTypes.proxy);
		List<UserUID> list = getByUserIdAndUIDType(userId, u);
		if((list != null)&&(!list.isEmpty())) {
			uid = list;
		} else {
			uid = new ArrayList<UserUID>();
		}
		return uid;
	}

	/**
	 * Types are compared by ordinal, so reordering the UIDTypes constants changes which stored
	 * rows match.
	 */
	public List<UserUID> getByUserIdAndUIDType(String userId, List<UIDTypes> uidTypes) throws RetainConfigDataAccessException {
		List<UserUID> infoList = null;
		try {
			String query = "Select p from UserUID as p join fetch p.user as u where u.userId = ?";
			int len = (uidTypes != null && !uidTypes.isEmpty()) ? 1+uidTypes.size() : 1;
			Object[] criteria = new Object[len];
			criteria[0] = userId;
			StringBuilder sb = new StringBuilder(256);
			if(uidTypes != null && !uidTypes.isEmpty()){
				sb.append(" and p.uidType in (");
				for(int i=0;i<uidTypes.size();i++){
					criteria[i+1] = uidTypes.get(i).ordinal();
					// The comma goes before every marker except the first, so two types give " and
					// p.uidType in (?,?)".
					if(i > 0){
						sb.append(",");
					}
					sb.append("?");
				}
				sb.append(")");
			}
			infoList = getHibernateTemplate().find(query+sb.toString(), criteria);
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return infoList;
	}

	/**
	 * Deletes the user's type-2 rows whose checked value is below time. time is bound as a long
	 * and compared directly, so it must be in the same unit as checked.
	 */
	public int deleteExpiredProxyItems(String userId, long time) throws RetainConfigDataAccessException {
		List<UserUID> infoList = null;
		try {
			Object[] criteria = new Object[] { userId, time };
			infoList = getHibernateTemplate().find("Select p from UserUID as p join p.user as u where u.userId = ? and p.uidType=2 and p.checked < ?", criteria);
			if((infoList == null)||(infoList.isEmpty())) {
				return 0;
			}
			for(UserUID info : infoList) {
				delete(info);
			}
		} catch(RetainConfigDataAccessException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return infoList.size();
	}

	/**
	 * Searches all users for a uidType 0 row with this uid. Returns null when there is no match or
	 * more than one, so an ambiguous uid is treated as unknown. Template exceptions are not
	 * wrapped here.
	 */
	public UserUID getByUID(InternalUID uid) {
		List<UserUID> infoList = null;
		Object[] criteria = new Object[] { uid.getInternalUID() };
		
		infoList = getHibernateTemplate().find("Select p from UserUID as p where p.uid=? and p.uidType=0", criteria);
		if(infoList == null) {
			return null;
		}
		if(infoList.isEmpty()) {
			return null;
		}
		if(infoList.size() > 1) {
			return null;
		}
		
		return infoList.get(0);
	}
}
