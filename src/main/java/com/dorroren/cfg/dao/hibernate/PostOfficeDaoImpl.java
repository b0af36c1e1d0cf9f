/*
 * Queries PostOffice rows through their joined domain, optionally restricted to a domain type
 * given as an AddressBookSystemTypes ordinal. Passing ALL_POS, which is null, drops the type
 * restriction in getAllOrderedByDomainAndPO, getByPostOfficeId and getByDomainName.
 * getListByPostOfficeId and getByForceAuth always read the type's ordinal. deleteByDomainName
 * reuses getByDomainName and deletes the rows it finds one by one, and failures come back as
 * RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.PostOffice;
import com.dorroren.cfg.model.enumerator.AddressBookSystemTypes;

import java.util.List;

		public class PostOfficeDaoImpl extends GenericDao<PostOffice>
		{
			/**
			 * Null marker meaning any type; it is only compared with == and !=, so no method is
			 * called on it.
			 */
			public static final AddressBookSystemTypes ALL_POS = (AddressBookSystemTypes) null;
			
			@Override
			protected Class<PostOffice> getDomainClass(){
				return PostOffice.class;
			}
			
			
			public List<PostOffice> getAllOrderedByDomainAndPO(AddressBookSystemTypes type) throws RetainConfigDataAccessException{
				try {
					List<PostOffice> list = null;
					// The fetch join loads each post office's domain with it, and results are
					// sorted by domain name, then post office name.
					if (type != ALL_POS) {
						list = getHibernateTemplate()
								.find("Select p from PostOffice p join fetch p.domain as d where d.type=? order by d.name,p.postOfficeName", type.ordinal());
					}
					else {
						list = getHibernateTemplate().find("Select p from PostOffice p join fetch p.domain as d order by d.name,p.postOfficeName");	
					}
					return list;
					
				} catch (Exception ex) {
		           throw new RetainConfigDataAccessException(ex);
				}
			}
			
			public PostOffice getByPostOfficeId(String postOfficeId, AddressBookSystemTypes type)
					throws RetainConfigDataAccessException{
				try {
					// One parameter holds the id alone; two are used when a type is given. The
					// length test below picks the query with the matching number of ? marks.
					Object[] criteria = new Object[type == ALL_POS ? 1:2];
					criteria[0] = postOfficeId;
					String sql = null;

					if (criteria.length > 1) {
						criteria[1] = type.ordinal();
						sql = "select p from PostOffice as p join p.domain d where p.postOfficeId = ? and d.type=? ";
					}
					else {
						sql = "from PostOffice as p where p.postOfficeId = ? ";
					}
					List<PostOffice> list = getHibernateTemplate()
							.find(sql, criteria);

					if (list == null || list.isEmpty()) {
						return null;
					}
					// Only the first match is returned; null when there is none.
					return (PostOffice) list.get(0);
				} catch (Exception ex) {
		           throw new RetainConfigDataAccessException(ex);
				}
			}

			
			public List<PostOffice> getListByPostOfficeId(String postOfficeId, AddressBookSystemTypes type) throws RetainConfigDataAccessException{
				try {
					Object[] criteria = new Object[2];
					criteria[0] = postOfficeId;
					// A type is required here; ALL_POS makes ordinal() throw, and the catch wraps
					// that exception.
					criteria[1] = type.ordinal();

					List<PostOffice> list = getHibernateTemplate()
							.find("Select p from PostOffice as p join p.domain d  where p.postOfficeId = ? and d.type=? ", criteria);
					return list;
				} catch (Exception ex) {
					throw new RetainConfigDataAccessException(ex);
				} 
			}
			
			public List<PostOffice> getByForceAuth(int forceByAuth, AddressBookSystemTypes type) throws RetainConfigDataAccessException{
				try {
					Object[] criteria = new Object[2];
					// The int is widened to long before boxing, so the parameter is bound as a
					// Long.
					criteria[0] = (long) forceByAuth;
					criteria[1] = type.ordinal();

					List<PostOffice> list = getHibernateTemplate()
							.find("Select p from PostOffice as p  join p.domain d where p.forceAuth = ? and d.type=? ", criteria);
					return list;
				} catch (Exception ex) {
			       throw new RetainConfigDataAccessException(ex);
				}
			}
	
			public List<PostOffice> getByDomainName(String domainName, AddressBookSystemTypes type) throws RetainConfigDataAccessException{
				try {
					Object[] criteria = new Object[type == ALL_POS ? 1:2];
					String sql = null;
					
					if (criteria.length > 1) {
						criteria[1] = type.ordinal();
						sql = "select p from PostOffice as p join p.domain as d where d.name = ? and d.type=?";
					}
					else {
						sql = "select p from PostOffice as p join p.domain as d where d.name = ?";
					}
					// The domain name fills the first ? in both queries, so it can be set after
					// the optional type slot.
					criteria[0] = domainName;
					
					List<PostOffice> list = getHibernateTemplate().find(sql, criteria);
					
					return list;
					
				} catch (Exception ex) {
		           throw new RetainConfigDataAccessException(ex);
				}
			}
			
			public int deleteByDomainName(String domainName, AddressBookSystemTypes type) throws RetainConfigDataAccessException
		    {
		    	try {
					// Matches are loaded with the same type rules as getByDomainName, then
					// deleted. The return value is the number found, so three post offices in the
					// domain give 3.
					List<PostOffice> list = getByDomainName(domainName, type);

					if (list == null || list.isEmpty()) {
						return 0;
					}
					for (PostOffice info : list) {
						delete((PostOffice) info);
					}
					return list.size();

				} catch (RetainConfigDataAccessException ex) {
					// Rethrown as is, so an error already wrapped by getByDomainName or delete is
					// not wrapped a second time.
					throw ex;
				} catch (Exception ex) {
		           throw new RetainConfigDataAccessException(ex);
				}
		    }
			
		    
}
