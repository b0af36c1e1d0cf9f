/*
 * Queries and deletes Domain rows through the inherited Hibernate template. An
 * AddressBookSystemTypes value is turned into its ordinal and compared with a stored integer
 * column: on the domain itself, or on the address book row in getDomainOfUser. The single-result
 * methods return the first row of a list, or null. deleteByName deletes the rows that getByName
 * finds, one by one. Failures leave as RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.Domain;
import com.dorroren.cfg.model.enumerator.AddressBookSystemTypes;

import java.util.List;

public class DomainDaoImpl extends GenericDao<Domain> {

	@Override
	protected Class<Domain> getDomainClass() {
		return Domain.class;
	}

	/**
	 * A null type matches the name under every type. Otherwise the type column must equal
	 * type.ordinal(), so a constant at ordinal 2 matches rows that store 2.
	 */
	public List<Domain> getByName(final String domainName, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = null;
			String query = null;
			if (type == null) {
				 criteria = new Object[] { domainName };
				 query = "from Domain where name = ?";
				}
			else {
				criteria = new Object[] { domainName, type.ordinal() };
				query = "from Domain where name = ? and type=? ";
			}
			List<Domain> list = getHibernateTemplate().find(query, criteria);
			return list;
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}

	/**
	 * Returns the number of domains deleted, or 0 when getByName finds none.
	 */
	public int deleteByName(final String domainName, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try {
			List<Domain> list = getByName(domainName, type);
			if (list == null || list.isEmpty()) {
				return 0;
			}
			for (Domain info : list) {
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
	
	public Domain getFirstByName(final String domainName, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try {
			List<Domain> list = getByName(domainName, type);
			return (list == null || list.isEmpty()) ? null : list.get(0);
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	/**
	 * Here the ordinal is compared with the address book's sysEmailFlag, not with a domain column.
	 * type must not be null, since its ordinal is taken.
	 */
	public Domain getDomainOfUser(final String internalUID, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try {
			List<Domain> list = getHibernateTemplate().find("Select d from AddressBook a join a.domain d where a.uid=? and a.sysEmailFlag=?", new Object[]{internalUID, type.ordinal()});
			return (list == null || list.isEmpty()) ? null : list.get(0);
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}

	/**
	 * Joins the post office with the given id to its domain and filters on that domain's type.
	 */
	public Domain getDomainOfPostOfficeByPOID(final String poid,  AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try {
			List<Domain> list = getHibernateTemplate().find("Select d from PostOffice a join a.domain d where a.postOfficeId=? and d.type=?", new Object[]{poid, type.ordinal()});
			return (list == null || list.isEmpty()) ? null : list.get(0);
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}

	/**
	 * Follows the DL to its post office and then to that post office's domain, filtering on the
	 * domain's type.
	 */
	public Domain getDomainByDLID(final String dlid, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = new Object[]{dlid, type.ordinal()};
			String sql = null;
			sql = "select dom from DL dl join dl.postOffice po join po.domain dom where dl.dlId=? and dom.type=?";
			List<Domain> list = getHibernateTemplate().find(sql, criteria);
			return (list == null || list.isEmpty()) ? null : list.get(0);
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}

}
