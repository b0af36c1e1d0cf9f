/*
 * Fetches mailbox runs: the run with the latest end time for a job run, and single runs by numeric
 * or string id. Lookups return null when nothing matches, and failures surface as
 * RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate.stats;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.GenericDao;
import com.dorroren.cfg.model.stats.JobRuns;
import com.dorroren.cfg.model.stats.MailboxRuns;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class MailboxRunsDaoImpl extends GenericDao<MailboxRuns>
{	
	/**
	 * Returns a run, not a time: it loads every mailbox run of the job, ordered by endTime
	 * descending, and keeps the first one.
	 */
	@SuppressWarnings("unchecked")
	public MailboxRuns getLatestEndTime4JobRuns(final JobRuns jobRun)
	{
		try
		{
			DetachedCriteria query = DetachedCriteria.forClass(MailboxRuns.class)
				.add(Restrictions.eq("jobRun", jobRun))
				.addOrder(Order.desc("endTime"));
			
			List<MailboxRuns> results = this.getHibernateTemplate().findByCriteria(query);
			
			if(results.size() > 0 && results.get(0) != null)
			{
				return results.get(0);
			}
		}
		catch(Exception e)
		{
			throw new RetainConfigDataAccessException(e);
		}
		
		// Reached when the job run has no mailbox runs.
		return null;
	}
	
	
	/**
	 * 
	 * @param mailboxRunID The main key of the mailbox run to be retrieved.
	 */
	@SuppressWarnings("unchecked")
	public MailboxRuns getMailboxRunById(long mailboxRunID)
	{
		MailboxRuns mailboxRun = null;
		
		// A RetainConfigDataAccessException is rethrown unchanged so it is not wrapped a second
		// time, while any other exception is wrapped once.
		try
		{
			List<MailboxRuns> mailboxRuns = this.getHibernateTemplate().find("from MailboxRuns where mailboxRunId=?", mailboxRunID);
			
			if(StatsDaoHelper.checkForGoodResults(mailboxRuns))
			{
				mailboxRun = mailboxRuns.get(0);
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
		
		return mailboxRun;
	}
	
	
	/**
	 * 
	 * @param mailboxRunID The main key of the mailbox run to be retrieved.
	 */
	public MailboxRuns getMailboxRunById(String mailboxRunID)
	{
		// A non-numeric id throws NumberFormatException before any query runs.
		return this.getMailboxRunById(Long.parseLong(mailboxRunID));
	}
	
	
		
	@Override
	protected Class<MailboxRuns> getDomainClass()
	{
		return MailboxRuns.class;
	}
}
