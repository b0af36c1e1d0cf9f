/*
 * Fetches JobStatistic rows for a job by its string jobId, optionally narrowed to a running flag,
 * with the job loaded in the same query and rows sorted by end time. Hibernate errors surface
 * wrapped in RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.JobStatistic;

import java.util.List;

public class JobStatisticDaoImpl extends GenericDao<JobStatistic> {
	
	@Override
	protected Class<JobStatistic> getDomainClass() {
		return JobStatistic.class;
	}
	
	public List<JobStatistic> getByJobIdAndRunningFlag(final String jobId, int jobRunning) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = new Object[] {jobId, jobRunning};
			List<JobStatistic> list = (List<JobStatistic>) getHibernateTemplate()
				.find("Select s from JobStatistic as s join fetch s.job as j where j.jobId=? and s.jobRunning = ? order by s.endTime" , criteria);
			return list;
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public List<JobStatistic> getByJobId(final String jobId) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = new Object[] {jobId};
			List<JobStatistic> list = (List<JobStatistic>) getHibernateTemplate()
				.find("Select s from JobStatistic as s join fetch s.job as j where j.jobId=? order by s.endTime" , criteria);
			return list;
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
	}
}
