/*
 * Reads and writes AclRight rows through Hibernate queries on the name and expose columns, and
 * wraps every failure in RetainConfigDataAccessException. createOrSet is an upsert: it looks the
 * right up by name through getByPropertyName, which takes the first row from
 * getListByPropertyName. If no row exists it creates one, then overwrites the description and
 * expose flag before saving.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.AclRight;

import java.util.List;

public class AclRightDaoImpl extends GenericDao<AclRight> {

	public List<AclRight> getByExposeType(int exposeType) throws RetainConfigDataAccessException {
		try{
			Object[] criteria = { exposeType };
			// Positional binding: exposeType fills the single placeholder, and the results come
			// back sorted by name.
			List<AclRight> infoList = getHibernateTemplate().find("from AclRight where expose = ? order by name", criteria);
			return infoList;
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public void createOrSet(String propertyName, String description, boolean exposeMe) throws RetainConfigDataAccessException {
		try{
			AclRight info = getByPropertyName(propertyName);
			if (info == null){
				info = new AclRight();
				info.setName(propertyName);
			}
			info.setDescription(description);
			// Stored as an int flag, so true becomes 1 and false becomes 0, the values
			// getByExposeType filters on.
			info.setExpose(exposeMe ? 1: 0);
			save(info);
		} catch(RetainConfigDataAccessException ex){
			throw ex;
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public AclRight getByPropertyName(String propertyName) throws RetainConfigDataAccessException {
		try{
			List<AclRight> list = getListByPropertyName(propertyName);
			if (list == null || list.isEmpty())
				return null;
			else
				return (AclRight)list.get(0);
		} catch(RetainConfigDataAccessException ex){
			throw ex;
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public List<AclRight> getListByPropertyName(String propertyName) throws RetainConfigDataAccessException {
		try{
			Object[] criteria = {propertyName};
			List<AclRight> list = getHibernateTemplate().find("from AclRight where name = ?", criteria);
			return list;
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}

	/**
	 * @see com.dorroren.cfg.dao.hibernate.GenericDao#getDomainClass()
	 */
	@Override
	protected Class<AclRight> getDomainClass() {
		return AclRight.class;
	}
}
