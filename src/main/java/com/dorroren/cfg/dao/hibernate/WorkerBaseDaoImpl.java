/*
 * Queries and deletes WorkerBase records identified by workerID and an integer type, and its
 * listing queries are ordered by friendlyName. Query texts are shared constants, and failures are
 * wrapped in RetainConfigDataAccessException. deleteByWorkerId reuses getByWorkerId and deletes
 * each result.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.WorkerBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkerBaseDaoImpl extends GenericDao<WorkerBase> {
	/**
	 * The LIKE pattern is supplied by getAllWorkersByFriendlyName, which lowercases the filter and
	 * appends %.
	 */
	private static final String GET_BASE_BY_TYPE_AND_LOWER_FRIENDLY_ORDERBY_FRIENDLY = "from WorkerBase as w where w.type=? and lower(w.friendlyName) LIKE ? order by w.friendlyName";
	private static final String GET_BASE_BY_TYPE_ORDERBY_FRIENDLY = "from WorkerBase as w where w.type=? order by w.friendlyName";
	private static final String GET_BASE_ORDERBY_FRIENDLY = "from WorkerBase w order by w.friendlyName";
	private static final String GET_BASE_BY_WORKERID_TYPE = "from WorkerBase as w where w.workerID = ? and w.type=?";

	@Override
	protected Class<WorkerBase> getDomainClass() {
		return WorkerBase.class;
	}
	
	/**
	 * Overrides the inherited getAll so the result is sorted by friendlyName.
	 */
	@Override
	public List<WorkerBase> getAll() throws RetainConfigDataAccessException {
		List<WorkerBase> list =null;
		try {
			list = getHibernateTemplate().find(GET_BASE_ORDERBY_FRIENDLY);
		} catch(Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		} 
		return list;
	}

	public List<WorkerBase> getByWorkerId(String workerId, int workerType) throws RetainConfigDataAccessException {
		List<WorkerBase> infoList = null;
		try {
			Object[] criteria = new Object[] { workerId, workerType };
			infoList = getHibernateTemplate().find(GET_BASE_BY_WORKERID_TYPE, criteria);
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return infoList;
	}
	
	/**
	 * A null workerType lists workers of every type. Keys are workerIDs, so if two rows share a
	 * workerID (for instance across types) the row read later overwrites the earlier one. The
	 * HashMap does not keep the friendlyName order.
	 */
	public Map<String, String> getAllWorkers(Integer workerType) throws RetainConfigDataAccessException {
		Map<String, String> nameMap = new HashMap<String, String>();
		
		try {
			String sql=null;
			List<WorkerBase> list =null;
			if(workerType == null) {
				sql = GET_BASE_ORDERBY_FRIENDLY;
				list = getHibernateTemplate().find(sql);
			} else {
				sql = GET_BASE_BY_TYPE_ORDERBY_FRIENDLY;
				list = getHibernateTemplate().find(sql, workerType);
			}
			if((list == null)||(list.isEmpty())) {
				return nameMap;
			}
			
			for (WorkerBase info : list) {
				nameMap.put(info.getWorkerID(), info.getFriendlyName());
			}
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return nameMap;
	}
	
	public List<WorkerBase> getAllWorkersByFriendlyName(String friendlyNameFilter, int workerType) throws RetainConfigDataAccessException {
		List<WorkerBase> list =null;
		try {
			StringBuffer sql = new StringBuffer(256);
			// A null filter returns all workers of the given type.
			if(friendlyNameFilter == null) {
				sql.append(GET_BASE_BY_TYPE_ORDERBY_FRIENDLY);
				list = getHibernateTemplate().find(sql.toString(), workerType);
			} else {
					// This is a case-insensitive prefix match: filter "Ab" becomes "ab%" and
					// matches "ABC Worker", because the column is lowercased too. A % or _ typed
					// in the filter acts as a LIKE wildcard.
					Object[] criteria = new Object[]{workerType, friendlyNameFilter.toLowerCase() + "%"};
					sql.append(GET_BASE_BY_TYPE_AND_LOWER_FRIENDLY_ORDERBY_FRIENDLY);
					list = getHibernateTemplate().find(sql.toString(), criteria);
			}
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return list;
	}
	
	/**
	 * Returns the number of matching rows deleted, or 0 if none matched.
	 */
	public int deleteByWorkerId(String workerId, int workerType) throws RetainConfigDataAccessException {
		List<WorkerBase> infoList = null;
		try {
			infoList = getByWorkerId(workerId, workerType);
			if ((infoList == null)||(infoList.isEmpty())) {
				return 0;
			}
			for (WorkerBase info : infoList) {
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
