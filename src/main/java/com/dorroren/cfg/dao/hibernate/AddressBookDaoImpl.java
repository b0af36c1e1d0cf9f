/*
 * Queries and deletes AddressBook entries by uid, mailbox, display name, first and last name,
 * email, post office and domain, using HQL run on the Hibernate template. Most lookups take an
 * AddressBookSystemTypes value. A null value (the ALL_ABTYPE and ALL_JOURNALS constants) drops the
 * type filter. A non-null type adds a sysEmailFlag condition matched against the enum's ordinal,
 * so reordering the enum constants changes which rows match. Several lookups lowercase the search
 * key before binding it, and every exception is logged and rethrown as
 * RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.AddressBook;
import com.dorroren.cfg.model.enumerator.AddressBookSystemTypes;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddressBookDaoImpl extends GenericDao<AddressBook> {

	/**
	 * Null sentinel meaning no type filter; callers pass it to search across all system types.
	 */
	public static final AddressBookSystemTypes ALL_ABTYPE = null;
	private static final MNLogger log = MNLoggerImpl.getMNLogger(AddressBookDaoImpl.class);

	/**
	 * @return addressBook or null
	 */
	public AddressBook getById(String internalUID, AddressBookSystemTypes emailType) throws RetainConfigDataAccessException {
		try {
			// The array is sized to the placeholders in the chosen query: one for the uid alone,
			// two when the sysEmailFlag condition is added.
			Object[] criteria = emailType == ALL_ABTYPE ? new Object[1] : new Object[2];
			criteria[0] = internalUID;
			String query = "from AddressBook d where d.uid = ? order by d.id";
			if(emailType != null) {
				criteria[1] = Integer.valueOf(emailType.ordinal());
				query = "from AddressBook d where d.uid = ? and d.sysEmailFlag=? order by d.id";
			}
			List<AddressBook> list = getHibernateTemplate().find(query, criteria);
			// Only the lowest-id match is returned, because the query orders by d.id.
			return (list != null && !list.isEmpty()) ? (AddressBook)list.get(0) : null;
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}

	/**
	 * @return number of records deleted
	 */
	@SuppressWarnings("boxing")
	public int deleteById(String internalUID, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try {
			// Only the single row that getById picks is deleted, so the result is 0 or 1 even when
			// several rows share the uid.
			AddressBook info = getById(internalUID, type);
			if (info == null) {
				return 0;
			}	
			delete(info);
			return 1;
		} catch (RetainConfigDataAccessException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}

	@SuppressWarnings("static-access")
	public List<AddressBook> getByLMailBox(String mailbox, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = null;
			String query = null;
			// Since ALL_ABTYPE is null, this holds exactly when type is null; any other type takes
			// the else branch and binds its ordinal.
			if(type == null && type == ALL_ABTYPE){
				criteria = new Object[1];
				query = "from AddressBook d where d.lMailBox = ? ORDER BY d.cacheTime DESC ";
			}else{
				criteria = new Object[2];
				criteria[1] = Integer.valueOf(type.ordinal());
				query = "from AddressBook d where d.lMailBox = ? and d.sysEmailFlag = ? ORDER BY d.cacheTime DESC ";
			}
			// The key is lowercased before binding; a null mailbox throws here and surfaces as
			// RetainConfigDataAccessException.
			criteria[0] = mailbox.toLowerCase();
			List<AddressBook> list = getHibernateTemplate().find(query, criteria);
			return list;
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	@SuppressWarnings("static-access")
	public List<AddressBook> getByDisplayName(String displayName, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = null;
			String query = null;
			if(type == null && type == ALL_ABTYPE){
				criteria = new Object[1];
				// Both sides are compared lowercased, which makes the display-name match
				// case-insensitive.
				query = "from AddressBook d where lower(d.displayName) = ? ORDER BY d.cacheTime DESC ";
			}else{
				criteria = new Object[2];
				criteria[1] = Integer.valueOf(type.ordinal());
				query = "from AddressBook d where lower(d.displayName) = ? and d.sysEmailFlag = ? ORDER BY d.cacheTime DESC ";
			}
			criteria[0] = displayName.toLowerCase();
			List<AddressBook> list = getHibernateTemplate().find(query, criteria);
			return list;
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	@SuppressWarnings("static-access")
	public List<AddressBook> getByFirstLastName(String firstName, String lastName, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = null;
			String query = null;
			if(type == null && type == ALL_ABTYPE){
				criteria = new Object[1];
				// Only lastName is matched in the query; firstName is applied afterwards in Java.
				query = "from AddressBook d where lower(d.lastName) = ? ORDER BY d.cacheTime DESC ";
			}else{
				criteria = new Object[2];
				criteria[1] = Integer.valueOf(type.ordinal());
				query = "from AddressBook d where lower(d.lastName) = ? and d.sysEmailFlag = ? ORDER BY d.cacheTime DESC ";
			}
			criteria[0] = lastName.toLowerCase();
			List<AddressBook> list = getHibernateTemplate().find(query, criteria);
			// Removes rows whose first name differs, ignoring case, editing the returned list in
			// place through the iterator; a null firstName throws and is wrapped.
			for(Iterator<AddressBook> it = list.iterator(); it.hasNext();) {
				AddressBook a = it.next();
				if(!firstName.equalsIgnoreCase(a.getFirstName()))
					it.remove();
			}
			return list;
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public List<AddressBook> getByMailboxPOAndDomain(String lMailBox, String POID, String domain, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try{
			Object[] criteria = null;
			String query = null;
			// Unlike the lookups above, no lowercasing happens here, so lMailBox, POID and domain
			// are bound exactly as given.
			if(type == null){
				criteria = new Object[3];
				query = "select d from AddressBook d join d.postOffice sp join d.domain do where d.lMailBox = ? and sp.postOfficeId=? and do.name=? ORDER BY d.cacheTime DESC ";
			}else{
				// The type ordinal goes in the fourth slot because it matches the last
				// placeholder; the three shared values fill slots 0 to 2 below.
				criteria = new Object[4];
				criteria[3] = Integer.valueOf(type.ordinal());
				query = "select d from AddressBook d join d.postOffice sp join d.domain do where d.lMailBox = ? and sp.postOfficeId=? and do.name=? and d.sysEmailFlag=? ORDER BY d.cacheTime DESC ";
			}
			criteria[0] = lMailBox;
			criteria[1] = POID;
			criteria[2] = domain;
			
			List<AddressBook> list = getHibernateTemplate().find(query, criteria);
			return list;
		} catch(Exception ex){
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}

	public List<AddressBook> getByPOAndDomain(String POID, String domain, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try{
			Object[] criteria = null;
			String query = null;
			// Always three parameters, since this query has no untyped form; a null type throws at
			// ordinal() and is reported as RetainConfigDataAccessException.
			criteria = new Object[3];
			query = "select d from AddressBook d join d.postOffice sp join d.domain do where sp.postOfficeId=? and do.name=? and d.sysEmailFlag=?";
			criteria[0] = POID;
			criteria[1] = domain;
			criteria[2] = type.ordinal();
			
			List<AddressBook> list = getHibernateTemplate().find(query, criteria);
			return list;
		} catch(Exception ex){
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public void deleteByDomain(String domain, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try{
			Object[] criteria = null;
			String query = null;
			if(type == null){
				criteria = new Object[1];
				query = "select d from AddressBook d join d.domain dom where dom.name=?";
			}else{
				criteria = new Object[2];
				criteria[1] = type.ordinal();
				query = "select d from AddressBook d join d.domain dom where dom.name=? and d.sysEmailFlag=?";
			}
			criteria[0] = domain;
			// Each matching row is loaded and deleted one at a time through delete, not by a bulk
			// statement.
			List<AddressBook> list = getHibernateTemplate().find(query, criteria);
			if(list != null){
				for(AddressBook addressBook:list)
					delete(addressBook);
			}
		} catch(Exception ex){
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}

	@SuppressWarnings({"boxing" })
	public List<AddressBook> getInactiveUsers() throws RetainConfigDataAccessException {
		try {
			// A storeTime of 0 is the condition that marks the rows returned here as inactive.
			List<AddressBook> list = getHibernateTemplate().find("from AddressBook d where d.storeTime = 0 ");
			return list;
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}

	@Override
	protected Class<AddressBook> getDomainClass() {
		return (AddressBook.class);
	}

	public List<Map<String, String>> getAddressBookSearchResults(String hibQuery, List<Object> params, String[] keyColumns, int offset, int limit) throws RetainConfigDataAccessException {
		try{
			return performGenericHQLQuery(hibQuery, params, keyColumns, offset, limit);
		} catch(RetainConfigDataAccessException ex){
			throw ex;
		} catch(Exception ex){
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}

	public List<Object[]> getAddressBookSearchResults(String hibQuery, List<Object> params, int offset, int limit) throws RetainConfigDataAccessException {
		try{
			return performGenericHQLQuery(hibQuery, params, offset, limit);
		} catch(Exception ex){
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}

	@SuppressWarnings("static-access")
	public List<AddressBook> getByEmail(String email, AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = null;
			String query = null;
			// Here the all-types test uses ||, which gives the same outcome because ALL_ABTYPE is
			// null.
			if(type == null || type == ALL_ABTYPE){
				criteria = new Object[1];
				query = "from AddressBook a where a.email=?";
			}else{
				criteria = new Object[2];
				criteria[1] = Integer.valueOf(type.ordinal());
				query = "from AddressBook a where a.email=? and a.sysEmailFlag=?";
			}
			// The lowercased address is compared to the email column without lowercasing the
			// column, so it must equal the stored value exactly.
			criteria[0] = email.toLowerCase();
			List<AddressBook> list = getHibernateTemplate().find(query, criteria);
			return list;
		} catch (Exception ex) {
			log.error("", ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public List<AddressBook> getByEmailPrefix(String email, int limit) throws RetainConfigDataAccessException {
		try {
			// email is used as a LIKE pattern, so the caller supplies any wildcard; for "ann%"
			// with limit 5, at most five addresses starting with ann come back in ascending order.
			String hibQuery = "select a from AddressBook a where a.email like ? order by a.email asc";
			List<Object> param = Arrays.asList(new Object[]{email.toLowerCase()});
			List<?> result = performGenericHQLQuery(hibQuery, param, 0, limit);
			// An empty result yields null rather than an empty list, unlike getJournaledMailboxes.
			if(result == null || result.isEmpty())
				return null;
			List<AddressBook> abs = new ArrayList<AddressBook>();
			abs.addAll((Collection<? extends AddressBook>) result);
			return abs;
		}catch (Exception ex) {
			log.error("", ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}

	/**
	 * A second null sentinel, used by getJournaledMailboxes to request journaled rows of every
	 * type.
	 */
	public static final AddressBookSystemTypes ALL_JOURNALS = null;

	@SuppressWarnings({ "boxing" })
	public List<AddressBook> getJournaledMailboxes(AddressBookSystemTypes type) throws RetainConfigDataAccessException {
		try {
			String query = null;
			List<AddressBook> list = null;
			if(type == ALL_JOURNALS) {
				query = "from AddressBook a where a.journalTime >0 ";
				list = getHibernateTemplate().find(query);
			}else {
				// The ordinal is autoboxed to Integer and passed as the single bound value.
				Integer c = type.ordinal();
				query = "from AddressBook a where a.journalTime > 0 and a.sysEmailFlag=? ";
				list = getHibernateTemplate().find(query, c);
			}
			// Never returns null: a null result becomes an empty list.
			return list == null ? new ArrayList<AddressBook>() : list;
		} catch (Exception ex) {
			log.error("", ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
}
