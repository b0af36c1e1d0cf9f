/*
 * Reads scheduled reports, either one by numeric or string id or all of them. A
 * RetainConfigDataAccessException passes through unchanged, and any other exception is wrapped in
 * one.
 */
package com.dorroren.cfg.dao.hibernate.stats;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.GenericDao;
import com.dorroren.cfg.model.stats.ScheduledReports;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class ScheduledReportsDaoImpl extends GenericDao<ScheduledReports>
{	
	@SuppressWarnings("unchecked")
	public ScheduledReports getScheduledReportById(long scheduledReportId)
	{
		ScheduledReports scheduleJob = null;
		
		try
		{
			// Returns the first match for the id, or null when there is none.
			List<ScheduledReports> scheduledJobs = this.getHibernateTemplate().find("from ScheduledReports where scheduledReportId=?", scheduledReportId);
			
			if(StatsDaoHelper.checkForGoodResults(scheduledJobs))
			{
				scheduleJob = scheduledJobs.get(0);
			}
		}
		catch(RetainConfigDataAccessException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new RetainConfigDataAccessException(e);
		}
		
		return scheduleJob;
	}
	
	
	public ScheduledReports getScheduledReportById(String scheduledJobId)
	{
		// Long.parseLong runs before the lookup, so a malformed id throws NumberFormatException
		// rather than the data access exception.
		return this.getScheduledReportById(Long.parseLong(scheduledJobId));
	}
	
	
	@SuppressWarnings("unchecked")
	@Transactional
	public List<ScheduledReports> getAllScheduledReports()
	{
		try
		{
			List<ScheduledReports> scheduledJobs = this.getHibernateTemplate().find("from ScheduledReports");
			
			return scheduledJobs;
		}
		catch(RetainConfigDataAccessException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new RetainConfigDataAccessException(e);
		}
	}
		
	
	@Override
	protected Class<ScheduledReports> getDomainClass()
	{
		return ScheduledReports.class;
	}
}
