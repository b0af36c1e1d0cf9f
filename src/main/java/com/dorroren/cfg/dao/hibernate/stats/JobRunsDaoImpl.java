/*
 * Queries job runs for listing and lookup: all runs newest first, runs whose endTime is 0, runs
 * that ended before a cutoff, runs with a nonzero endTime, and single runs by id. Each list method
 * returns null instead of an empty list, so callers must check for null. Methods with a try block
 * wrap failures in RetainConfigDataAccessException, while getRunningJobs and getCompletedJobs let
 * template exceptions propagate.
 */
package com.dorroren.cfg.dao.hibernate.stats;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.GenericDao;
import com.dorroren.cfg.model.stats.JobRuns;

import java.util.List;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;

public class JobRunsDaoImpl extends GenericDao<JobRuns>
{	
	@SuppressWarnings("unchecked")
	public List<JobRuns> getAllJobRunSorted()
	{
		try
		{
			DetachedCriteria query = DetachedCriteria.forClass(JobRuns.class)
				.addOrder(Property.forName("startTime").desc())
				.setFetchMode("jobCache", FetchMode.JOIN);
	
			List<JobRuns> jobRunsNoLazy = this.getHibernateTemplate().findByCriteria(query);
			
			return (jobRunsNoLazy.size() > 0)?(jobRunsNoLazy):(null);
		}
		catch(Exception e)
		{
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public List<JobRuns> getActiveJobRuns()
	{
		try
		{
			DetachedCriteria query = DetachedCriteria.forClass(JobRuns.class)
				.add(Restrictions.eq("endTime", new Long(0)))
				.setFetchMode("jobCache", FetchMode.JOIN);
	
			List<JobRuns> jobRunsNoLazy = this.getHibernateTemplate().findByCriteria(query);
			
			return (jobRunsNoLazy.size() > 0)?(jobRunsNoLazy):(null);
		}
		catch(Exception e)
		{
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public List<JobRuns> getAllJobRunsOlderThan(long timestamp)
	{
		try
		{
			DetachedCriteria query = DetachedCriteria.forClass(JobRuns.class)
				.add(Restrictions.lt("endTime", timestamp))
				.add(Restrictions.ne("endTime", 0L));
	
			List<JobRuns> expirableRuns = this.getHibernateTemplate().findByCriteria(query);
			
			return (expirableRuns.size() > 0)?(expirableRuns):(null);
		}
		catch(Exception e)
		{
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	
	/**
	 * 
	 * @param jobRunID The main key of the jobrun to be retrieved.
	 */
	@SuppressWarnings("unchecked")
	public JobRuns getJobRunById(long jobRunID)
	{	
		JobRuns jobRun = null;
		
		try
		{
			// Binds jobRunID as a positional parameter and returns the first match, or null if
			// there is none.
			List<JobRuns> jobRuns = this.getHibernateTemplate().find("from JobRuns where jobRunId=?", jobRunID);
			
			if(StatsDaoHelper.checkForGoodResults(jobRuns))
			{
				jobRun = jobRuns.get(0);
			}
		}
		catch(Exception e)
		{
			throw new RetainConfigDataAccessException(e);
		}
		
		return jobRun;
	}
	
	
	/**
	 * 
	 * @param jobRunID The main key of the jobrun to be retrieved.
	 */
	public JobRuns getJobRunById(String jobRunID)
	{
		// Parses outside any try block, so a non-numeric string such as "abc" throws
		// NumberFormatException unwrapped.
		return this.getJobRunById(Long.parseLong(jobRunID));
	}
	
	
	@SuppressWarnings("unchecked")
	public List<JobRuns> getRunningJobs()
	{
		DetachedCriteria query = DetachedCriteria.forClass(JobRuns.class)
				.add(Restrictions.eq("endTime", 0L))
				.addOrder(Property.forName("startTime").asc()).setFetchMode("jobCache",FetchMode.JOIN);
		
		List<JobRuns> runningJobs = this.getHibernateTemplate().findByCriteria(query);
		
		if(runningJobs.size() > 0)
		{
			return runningJobs;
		}
		else
		{
			return null;
		}
	}
	
	
	
	@SuppressWarnings("unchecked")
	public List<JobRuns> getCompletedJobs()
	{
		DetachedCriteria query = DetachedCriteria.forClass(JobRuns.class)
				.add(Restrictions.ne("endTime", 0L)) // != 0
				.addOrder(Property.forName("endTime").desc()).setFetchMode("jobCache",FetchMode.JOIN);
			
			List<JobRuns> completedJobs = this.getHibernateTemplate().findByCriteria(query);
			
			if(completedJobs.size() > 0)
			{
				return completedJobs;
			}
			else
			{
				return null;
			}		
	}
	
	
	
	@Override
	protected Class<JobRuns> getDomainClass()
	{
		return JobRuns.class;
	}
}
