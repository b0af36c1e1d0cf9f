/*
 * Looks up ApplicationUID mappings in either direction, from an application-side id or from an
 * internal uid, each qualified by the application type. Both queries fetch-join the internal uid
 * and its entity, so these load together with the result. Rows are ordered by the entity's
 * creation time, newest first, and only the first row is returned, or null when none match.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.ApplicationUID;
import com.dorroren.cfg.model.enumerator.AddressBookSystemTypes;

import java.util.List;

public class ApplicationUIDDaoImpl extends GenericDao<ApplicationUID> {

	public ApplicationUID getFromApplicationUID(String applicationUID, AddressBookSystemTypes type)
	throws RetainConfigDataAccessException {
		try{
			// The application type is matched by the enum constant's name, not by its ordinal as
			// in the address-book queries; a null type throws here and is wrapped.
			Object[] criteria = {applicationUID, type.name()};
			List<ApplicationUID> list = getHibernateTemplate().find("from ApplicationUID a join fetch a.internalUID i join fetch i.entity e where a.applicationUID=? and a.applicationType=? order by e.created desc", criteria);
			ApplicationUID result = list == null || list.isEmpty() ? null : (ApplicationUID)list.get(0);
			return result;
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public ApplicationUID getFromInternalUID(String internalUID, AddressBookSystemTypes type)
	throws RetainConfigDataAccessException {
		try{
			Object[] criteria = {type.name(), internalUID};
			List<ApplicationUID> list = getHibernateTemplate().find("from ApplicationUID a join fetch a.internalUID i join fetch i.entity e where a.applicationType=? and  i.internalUID=?  order by e.created desc", criteria);
			ApplicationUID result = list == null || list.isEmpty() ? null : (ApplicationUID)list.get(0);
			return result;
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}

	/**
	 * @see com.dorroren.cfg.dao.hibernate.GenericDao#getDomainClass()
	 */
	@Override
	protected Class<ApplicationUID> getDomainClass() {
		return ApplicationUID.class;
	}
}
