/*
 * Reads, deletes and bulk-updates JobOption name/value properties belonging to jobs, identified by
 * the job's string id and type or by its database id. Queries go through getHibernateTemplate()
 * with positional values whose array order must match the placeholders. Some methods assemble the
 * HQL text at run time to add optional filters. Single lookups return the first match or null, and
 * failures are logged and wrapped in RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.JobOption;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.List;

public class JobOptionDaoImpl extends GenericDao<JobOption> {
	
	@Override
	protected Class<JobOption> getDomainClass() {
		return JobOption.class;
	}
	
	private static final MNLogger log = MNLoggerImpl.getMNLogger(JobOptionDaoImpl.class);

	public List<JobOption> getByJobId(final String jobId, int jobType) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = new Object[] {jobId, jobType};
			List<JobOption> jobOptionList = (List<JobOption>) getHibernateTemplate()
				.find("Select o from JobOption as o join fetch o.job as j where j.jobId = ? and j.type=? order by o.propertyOrder asc" , criteria);

			return jobOptionList;
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public JobOption getByJobIdAndPropertyName(final String jobId, final String propertyName, final int jobType) throws RetainConfigDataAccessException {
		try {
			// A jobType of -1 or lower drops the type filter: jobType 2 gives three values and
			// appends "and j.type=?", while -1 gives two values and matches the property under any
			// job type.
			Object[] criteria = new Object[jobType > -1 ? 3 : 2];
			criteria[0] = jobId;
			criteria[1] = propertyName;
			String sql = "Select o from JobOption as o join fetch o.job as j where j.jobId = ? and o.propertyName = ? ";
			if (jobType > -1) {
				criteria[2] = jobType;
				sql += " and j.type=?"; 
			}
			List<JobOption> jobOptionList = (List<JobOption>) getHibernateTemplate()
				.find(sql , criteria);
			if (null == jobOptionList || jobOptionList.isEmpty()) {
				return null;
			} else {
				return jobOptionList.get(0);
			}
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public JobOption getByDBJobIdAndPropertyName(final long jobId, final String propertyName) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = new Object[2];
			criteria[0] = jobId;
			criteria[1] = propertyName;
			// Keys on the job's database id (j.id) rather than its string jobId, with no type
			// filter.
			String sql = "Select o from JobOption as o join fetch o.job as j where j.id = ? and o.propertyName = ? ";
			List<JobOption> jobOptionList = (List<JobOption>) getHibernateTemplate()
				.find(sql , criteria);
			if (null == jobOptionList || jobOptionList.isEmpty()) {
				return null;
			} else {
				return jobOptionList.get(0);
			}
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public int deleteByJobIdAndPropertyName(final String jobId, int jobType, final String propertyName) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = new Object[] {jobId, jobType, propertyName};
			List<JobOption> jobOptionList = (List<JobOption>) getHibernateTemplate()
				.find("select o from JobOption as o join o.job as j where j.jobId = ? and j.type=? and o.propertyName = ? " , criteria);
			if (null == jobOptionList || jobOptionList.isEmpty()) {
				return 0;
			} else {
				for(JobOption info : jobOptionList) {
					delete(info);
				}
				return jobOptionList.size();
			}
		} catch (RetainConfigDataAccessException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public JobOption getByJobIdAndPropertyNameAndOrder(final String jobId, final int jobType, final String propertyName, final int order) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = new Object[] {jobId, jobType, propertyName, order};
			List<JobOption> jobOptionList = (List<JobOption>) getHibernateTemplate()
				.find("Select o from JobOption as o join fetch o.job as j where j.jobId = ? and j.type=? and o.propertyName = ? and o.propertyOrder = ? " , criteria);
			if (null == jobOptionList || jobOptionList.isEmpty()) {
				return null;
			} else {
				return jobOptionList.get(0);
			}
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public boolean updateAllByPropertyName(final String propertyName, final String propertyValue) throws RetainConfigDataAccessException {
		try {
			boolean result = false;
			String queryString = "update JobOption set propertyValue = ? where propertyName = ?";
			Object[] criteria = new Object[] {propertyValue, propertyName};
			// Sets propertyValue on every option with this name across all jobs; any count of zero
			// or more yields true, so true does not mean a row changed.
			int rowsUpdated = getHibernateTemplate().bulkUpdate(queryString, criteria);
			if (rowsUpdated >= 0) {
				result = true;
			}
			return result;
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public boolean isJobRunning(final String jobId, final int jobType) throws RetainConfigDataAccessException {
		try {
			// Running means an option named "jobrunning" whose value is the string "1"; any other
			// value, or no such option, reads as not running.
			Object[] criteria = new Object[] {jobId, jobType, "jobrunning", "1"};
			List<JobOption>	list = (List<JobOption>) getHibernateTemplate()
				.find("from JobOption as o join fetch o.job as j where j.jobId = ? and j.type=? and o.propertyName = ? and o.propertyValue = ? " , criteria);
			if (null == list || list.isEmpty()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public List<JobOption> getByPropertyNamesTypeAndOrder(final String[] propertyNameArray, final int order) throws RetainConfigDataAccessException {
		try {
			// One slot per name plus one for the order; for names {"a","b"} and order 3 the text
			// becomes "o.propertyName in ( ? , ? ) and o.propertyOrder = ?" with values
			// {"a","b",3}.
			Object[] criteria = new Object[propertyNameArray.length + 1];
			StringBuffer sb = new StringBuffer("from JobOption as o join fetch o.job as j where");
			// A length above 1 means at least one name was given; an empty name array skips the in
			// clause and filters on order alone.
			if (criteria.length > 1) {
				sb.append(" o.propertyName in ( ");
			}
			int i = 0;
			for (String name : propertyNameArray) {
				sb.append(" ? "); criteria[i] = name; i++;
				if (i < propertyNameArray.length) { sb.append(","); }
			}
			if (criteria.length > 1) {
				sb.append(") and ");
			}
			sb.append(" o.propertyOrder = ?  order by j.type,j.jobId ");
			criteria[i] = order; 
			
			List<JobOption> jobOptionList = (List<JobOption>) getHibernateTemplate()
				.find(sb.toString() , criteria);

			return jobOptionList;
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
}
