/*
 * Computes figures for one job run: the latest end time of its increments, the total messages they
 * archived, and the total error occurrences. Each figure comes from a single-row aggregate query,
 * and a null result (no matching rows) stays 0. Any exception is wrapped in
 * RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate.stats;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.GenericDao;
import com.dorroren.cfg.model.stats.JobRunIncrements;
import com.dorroren.cfg.model.stats.JobRuns;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class JobRunIncrementsDaoImpl extends GenericDao<JobRunIncrements>
{
	/**
	 * Matches increments on the jobRun association, so the argument must map to a persisted job
	 * run. MAX over no rows gives null, which leaves the result at 0.
	 */
	public long getLatestEndTime4JobRuns(final JobRuns jobRun)
	{
		long endTime = 0;
		
		try
		{		
			DetachedCriteria query = DetachedCriteria.forClass(JobRunIncrements.class)
				.add(Restrictions.eq("jobRun", jobRun))
				.setProjection(Projections.max("endTime"));
						
			@SuppressWarnings("unchecked")
			List<Long> results = this.getHibernateTemplate().findByCriteria(query); 
	
			if(results.size() > 0 && results.get(0) != null)
			{
				endTime = results.get(0).longValue();
			}
		}
		catch(Exception e)
		{
			throw new RetainConfigDataAccessException(e);
		}
		
		return endTime;
	}
	

	public long getArchivedMessagesInJobRun(final JobRuns jobRun)
	{
		long archivedMessages = 0;
		
		try
		{
			@SuppressWarnings("unchecked")
			List<Long> results = this.getHibernateTemplate().find("select sum(jri.messagesArchived) from JobRuns as jr join jr.jobRunIncrements as jri where jr.jobRunId = ?", jobRun.getJobRunId()); 
		
			if(results.size() > 0 && results.get(0) != null)
			{
				archivedMessages = results.get(0).longValue();
			}
		}
		catch(Exception e)
		{
			throw new RetainConfigDataAccessException(e);
		}
				
		return archivedMessages;
	}
	
	
	public long getErrorsInJobRun(final JobRuns jobRun)
	{
		long errors = 0;
		
		try
		{
			// Works like the archived-message sum but totals jobRunErrors occurrences, so a run
			// with no error rows returns 0.
			@SuppressWarnings("unchecked")
			List<Long> results = this.getHibernateTemplate().find("select sum(jre.occurrences) from JobRuns as jr join jr.jobRunErrors as jre where jr.jobRunId = ?", jobRun.getJobRunId());
			
			if(results != null && results.size() > 0 && results.get(0) != null)
			{
				errors = results.get(0).longValue();
			}
		}
		catch(Exception e)
		{
			throw new RetainConfigDataAccessException(e);
		}
		
		return errors;
	}
	
	@Override
	protected Class<JobRunIncrements> getDomainClass()
	{
		return JobRunIncrements.class;
	}
}
