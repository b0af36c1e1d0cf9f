/*
 * Reads ExchangeObject rows, each tagged by objectType and keyed by uid, with the server field
 * used as a second lookup key for some types. A value can be split across several rows of one uid,
 * and the queries sort by part and id so those pieces arrive in sequence. reassemble and
 * getReassembledObjectByUID join the pieces into single objects that are not saved. The list
 * lookups return an empty list instead of null. The single lookups return the first row or null.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.ExchangeObject;
import com.dorroren.utils.MD5Utils;

import java.util.ArrayList;
import java.util.List;

public class ExchangeDaoImpl extends GenericDao<ExchangeObject> {

	@Override
	protected Class<ExchangeObject> getDomainClass() {
		return ExchangeObject.class;
	}

	@SuppressWarnings("unchecked")
	public List<ExchangeObject> getDBServerByExchangeServer(final String serverID) throws RetainConfigDataAccessException {
		try {
			List<ExchangeObject> list = getHibernateTemplate().find("Select h from " +
					"ExchangeObject h where h.objectType='homeMDB' and h.server=? order by uid,part asc,id", 
							new Object[] { serverID });
			return list != null ? list : new ArrayList<ExchangeObject>();
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	/**
	 * An empty list is returned unchanged, so reassemble is only called with at least one row.
	 */
	public List<ExchangeObject> getReassembledDBServerByExchangeServer(final String serverID) throws RetainConfigDataAccessException {
		try {
			List<ExchangeObject> list = getDBServerByExchangeServer(serverID);
			if (list.isEmpty()) return list;
			return reassemble(serverID, list);
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	/**
	 * Expects a non-empty list with each uid's rows adjacent. Builds one new ExchangeObject per
	 * run of equal uids, holding the run's values joined in order. For example, rows (A,"ab"),
	 * (A,"cd"), (B,"ef") give A with "abcd" and B with "ef".
	 */
	public static List<ExchangeObject> reassemble(final String serverID, final List<ExchangeObject> list) {
		List<ExchangeObject> newList = new ArrayList<ExchangeObject>();
		
		String lastHash = list.get(0).getUid();
		String value = null, hash = null;

		StringBuilder f = new StringBuilder(512);
		for (int i = 0; i < list.size(); i++) {
			ExchangeObject eo = list.get(i);
			value = eo.getValue();
			hash = eo.getUid();

			// A new uid closes the previous run: that run is emitted, the buffer is reset and the
			// new uid becomes the current one.
			if (!hash.equals(lastHash)) {
				ExchangeObject newO = new ExchangeObject(lastHash, serverID);
				newO.setValue(f.toString());
				newList.add(newO);

				f = new StringBuilder(512);
				lastHash = hash;
			}
			f.append(value);
		}

		// The loop only emits a run when the next uid differs, so the last run is emitted here.
		if (hash != null && value != null && f.length() > 0) {
			ExchangeObject newO = new ExchangeObject(lastHash, serverID);
			newO.setValue(f.toString());
			newList.add(newO);
		}
		
		return newList;
	}

	@SuppressWarnings("unchecked")
	public ExchangeObject getGroupEMail(final String dlid) throws RetainConfigDataAccessException {
		try {
			List<ExchangeObject> list = getHibernateTemplate().find("Select h from ExchangeObject h where h.objectType='dl' and h.uid=? and h.objectSubType=0 order by part asc,id", 
					new Object[] { dlid });
			return (list == null || list.isEmpty()) ? null : list.get(0);
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public ExchangeObject getMailboxGUID(final String ldapObjectGuid) throws RetainConfigDataAccessException {
		try {
			List<ExchangeObject> list = getHibernateTemplate().find("Select h from ExchangeObject h where h.objectType='mbguid' and h.uid=? and h.objectSubType=0 order by part asc,id", 
					new Object[] { ldapObjectGuid });
			return (list == null || list.isEmpty()) ? null : list.get(0);
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public ExchangeObject getLinkedMailboxStatus(final String internalUID) throws RetainConfigDataAccessException {
		try {
			List<ExchangeObject> list = getHibernateTemplate().find("Select h from ExchangeObject h where h.objectType='linked' and h.uid=? and h.objectSubType=0 order by part asc,id", 
					new Object[] { internalUID });
			return (list == null || list.isEmpty()) ? null : list.get(0);
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	/**
	 * True only when a 'linked' row exists for the uid and its server field holds the text "true".
	 */
	public boolean isLinkedMailbox(String internalUID) {
		ExchangeObject o = getLinkedMailboxStatus(internalUID);
		return (o != null) && o.getServer().equals("true");
	}

	@SuppressWarnings("unchecked")
	public List<ExchangeObject> getHomeMDBByUID(final String uid) throws RetainConfigDataAccessException {
		try {
			List<ExchangeObject> list = getHibernateTemplate().find("Select h from ExchangeObject h where h.objectType='homeMDB' and h.uid=? order by part asc,id", new Object[] { uid });
			return (list != null ) && !list.isEmpty() ? list : new ArrayList<ExchangeObject>();
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<ExchangeObject> getAllHomeMDB() throws RetainConfigDataAccessException {
		try {
			List<ExchangeObject> list = getHibernateTemplate().find("Select h from ExchangeObject h where h.objectType='homeMDB' order by part asc,id");
			return (list != null ) && !list.isEmpty()? list : new ArrayList<ExchangeObject>();
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	/**
	 * A single row is returned as stored. Several rows are joined in part order into a new homeMDB
	 * object that takes the first row's server and is not saved.
	 */
	public ExchangeObject getReassembledObjectByUID(String uid) throws RetainConfigDataAccessException {
		List<ExchangeObject> list = getHomeMDBByUID(uid);
		if (list.isEmpty()) return null;
		if (list.size() == 1) return list.get(0);
		
		StringBuilder v = new StringBuilder(512);
		for (ExchangeObject exchangeObject : list) v.append(exchangeObject.getValue());
		
		ExchangeObject e = new ExchangeObject();
		e.setValue(v.toString());
		e.setObjectType("homeMDB");
		e.setUid(uid);
		e.setObjectSubType(0);
		e.setServer(list.get(0).getServer());
		return e;
	}
	
	@SuppressWarnings("unchecked")
	public ExchangeObject getSIDByUID(final String internalUID) throws RetainConfigDataAccessException {
		try {
			List<ExchangeObject> list = getHibernateTemplate().find("Select h from ExchangeObject h where h.objectType='sid' and h.uid=? order by part asc,id", 
					new Object[] { internalUID });
			return (list == null || list.isEmpty()) ? null : list.get(0);
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public ExchangeObject getLegacyDNHashByUID(final String internalUID) throws RetainConfigDataAccessException {
		try {
			List<ExchangeObject> list = getHibernateTemplate().find("Select h from ExchangeObject h where h.objectType='legacydn' and h.uid=? order by part asc,id", 
					new Object[] { internalUID });
			return (list == null || list.isEmpty()) ? null : list.get(0);
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	public List<ExchangeObject> getUIDsByLegacyDN(String legacyDN)  {
		return getUIDsByLegacyDN(legacyDN, false);
	}
	
	@SuppressWarnings("unchecked")
	public List<ExchangeObject> getUIDsByLegacyDN(final String legacyDN, boolean valueIsAlreadyHashed) {
		try {
			List<ExchangeObject> list = getHibernateTemplate().find("Select h from ExchangeObject h where h.objectType='legacydn' and h.server=? order by part asc,id", 
					new Object[] { valueIsAlreadyHashed ? legacyDN : MD5Utils.getMD5Hash(legacyDN) });
			return (list!= null ) && !list.isEmpty() ? list : new ArrayList<ExchangeObject>();
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<ExchangeObject> getUIDsBySID(final String objectSID) throws RetainConfigDataAccessException {
		try {
			List<ExchangeObject> list = getHibernateTemplate().find("Select h from ExchangeObject h where h.objectType='sid' and h.server=? order by part asc,id", 
					new Object[] { objectSID });
			return (list!= null ) && !list.isEmpty() ? list : new ArrayList<ExchangeObject>();
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}

}
