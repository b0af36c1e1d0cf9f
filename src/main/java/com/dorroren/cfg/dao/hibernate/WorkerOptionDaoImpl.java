/*
 * Reads and deletes WorkerOption rows of the worker given by workerID and type, optionally
 * narrowed to one or several property names. Two queries reach options through the WorkerBase
 * options collection. getByWorkerId instead selects options directly with the worker fetch-joined,
 * and deleteByWorkerId reuses that finder to delete each option.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.WorkerOption;

import java.util.List;

public class WorkerOptionDaoImpl extends GenericDao<WorkerOption> {
	/**
	 * getWorkersByPropertyNames appends the property-name IN clause to this text.
	 */
	private static final String GET_BASEANDOPTIONS_BY_WORKERID_TYPE_PROPNAMELIST = "Select o from WorkerBase w join w.options o where w.workerID = ? and w.type=?";
	private static final String GET_BASEANDOPTIONS_BY_WORKERID_TYPE = "Select o from WorkerOption o join fetch o.worker w where w.workerID = ? and w.type=?";
	private static final String GET_BASEANDOPTIONS_BY_WORKERID_TYPE_PROPNAME = "Select o from WorkerBase w join w.options o where w.workerID = ? and w.type=? and o.propertyName = ?";

	@Override
	protected Class<WorkerOption> getDomainClass() {
		return WorkerOption.class;
	}
	
	/**
	 * Returns the first matching option, or null. The query has no order, so with duplicate names
	 * which option is returned is not fixed.
	 */
	public WorkerOption getByWorkerIdAndPropertyName(String workerId, int workerType, final String propertyName) throws RetainConfigDataAccessException {
		WorkerOption resWorkerOption = null;
		List<WorkerOption> infoList = null;

		try {
			Object[] criteria = new Object[] { workerId, workerType, propertyName };
			infoList = getHibernateTemplate().find(GET_BASEANDOPTIONS_BY_WORKERID_TYPE_PROPNAME, criteria);
			if((infoList != null)&&(!infoList.isEmpty())) {
				resWorkerOption = infoList.get(0);
			}
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return resWorkerOption;
	}
	
	public List<WorkerOption> getByWorkerId(String workerId, int workerType) throws RetainConfigDataAccessException {
		List<WorkerOption> infoList = null;
		try {
			Object[] criteria = new Object[] { workerId, workerType };
			infoList = getHibernateTemplate().find(GET_BASEANDOPTIONS_BY_WORKERID_TYPE, criteria);
		} catch(Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return infoList;
	}
	
	public List<WorkerOption> getWorkersByPropertyNames(String workerId, int workerType, final String[] propertyNameArray) throws RetainConfigDataAccessException {
		List<WorkerOption> infoList =null;
		try {
			// Slots 0 and 1 hold workerId and workerType, so property names start at index 2.
			Object[] criteria = new Object[ propertyNameArray != null ?  propertyNameArray.length + 2 : 2 ];
			criteria[0] = workerId;
			criteria[1] = workerType;
			StringBuffer sb = new StringBuffer(GET_BASEANDOPTIONS_BY_WORKERID_TYPE_PROPNAMELIST);
			int i = 2;
			if(propertyNameArray != null) {
				sb.append(" and o.propertyName in ( ");
				for(String name : propertyNameArray) {
					sb.append(" ? ");
					criteria[i] = name;
					// i starts at 2 and is tested before it is incremented, so for 3 names commas
					// follow i=2 and i=3 but not i=4, giving "( ? , ? , ? )".
					if(i <= propertyNameArray.length)
						sb.append(",");
					i++;
				}
				sb.append(")");
			}
			infoList = getHibernateTemplate().find(sb.toString(), criteria);
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
		return infoList;
	}
	
	/**
	 * Returns how many options were deleted, or 0 when the worker has none.
	 */
	public int deleteByWorkerId(String workerId, int workerType) throws RetainConfigDataAccessException {
		List<WorkerOption> infoList = null;
		try {
			infoList = getByWorkerId(workerId, workerType);
			if ((infoList == null)||(infoList.isEmpty())) {
				return 0;
			}
			for (WorkerOption info : infoList) {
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
