/*
 * Queries and deletes DL records by dlId and system type, and removes every DL reached through a
 * domain's post offices. getByDlId returns all matches sorted by name, while getFirstByDlId
 * returns only the first of them, or null. The type is bound by its ordinal, and the ALL_DLS null
 * sentinel is honored only by deleteByDomain.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.DL;
import com.dorroren.cfg.model.enumerator.AddressBookSystemTypes;

import java.util.List;

public class DLDaoImpl extends GenericDao<DL> {


	public static final AddressBookSystemTypes ALL_DLS = null;
	public List<DL> getByDlId(String dlId, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try{
			// type must be non-null here; ALL_DLS would throw at ordinal() and surface as
			// RetainConfigDataAccessException.
			Object[] criteria = { dlId, type.ordinal() };
			List<DL> infoList = getHibernateTemplate().find("from DL where dlId = ?  and type=? order by name", criteria);
			return infoList;
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}

	public DL getFirstByDlId(String dlId, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try{
			Object[] criteria = {dlId, type.ordinal()};
			List<DL> infoList = getHibernateTemplate().find("from DL where dlId = ? and type=? order by name", criteria);
			if (infoList == null || infoList.isEmpty())
				return null;
			else
				return (DL)infoList.get(0);
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}

	public void deleteByDomain(String domain, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try{
			// The array length records whether a type filter applies, and the branch below picks
			// the query from it: 1 for ALL_DLS, 2 otherwise.
			Object[] criteria = new Object[type == ALL_DLS ? 1 : 2];
			criteria[0] = domain;
			String sql = null;
			if(criteria.length>1) {
				criteria[1] =type.ordinal();
				sql = "select dl from DL dl join dl.postOffice po join po.domain dom where dom.name=? and dom.type=?";
			}else
				sql ="select dl from DL dl join dl.postOffice po join po.domain dom where dom.name=?";
			List<DL> list = getHibernateTemplate().find(sql, criteria);
			if(list != null){
				// Matching DLs are deleted one by one, not by a bulk statement.
				for(DL addressBook:list)
					delete(addressBook);
			}
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}

	/**
	 * @see com.dorroren.cfg.dao.hibernate.GenericDao#getDomainClass()
	 */
	@Override
	protected Class<DL> getDomainClass() {
		return DL.class;
	}
}
