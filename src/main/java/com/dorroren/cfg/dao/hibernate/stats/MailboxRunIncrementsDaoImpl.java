package com.dorroren.cfg.dao.hibernate.stats;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.GenericDao;
import com.dorroren.cfg.model.stats.JobRuns;
import com.dorroren.cfg.model.stats.MailboxRunIncrements;
import com.dorroren.cfg.model.stats.MailboxRuns;

import java.util.List;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;

public class MailboxRunIncrementsDaoImpl extends GenericDao<MailboxRunIncrements>
{
	/**
	 * Largest endTime among this mailbox run's increments, or 0 when there are none.
	 */
	public long getLatestEndTime4MailboxRuns(final MailboxRuns mailboxRun)
	{
		long endTime = 0;
		
		try
		{
			DetachedCriteria query = DetachedCriteria.forClass(MailboxRunIncrements.class)
				.add(Restrictions.eq("mailboxRun", mailboxRun)) 
				.setProjection(Projections.max("endTime"));	
			
			@SuppressWarnings("unchecked")
			List<Long> results = this.getHibernateTemplate().findByCriteria(query);	
			
			// max() over zero rows gives one null element, which is why the null check comes
			// before unboxing.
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

	
	/**
	 * 
	 * Fetches the total number of archived messages of all mailbox run increments that ended after the given timestamp.
	 * 
	 * @param fromTimeStamp					- Lower bound (exclusive) for the end time of the increments.
	 * @return								- Archived messages satisfying the query, or 0 if none.
	 */
	public long getArchivedMessagesInTimeFrame(long fromTimeStamp)
	{
		long archivedMessage = 0;
		
		try
		{
			// sum() yields null when no increment matches, and the check below turns that into 0.
			// Example: increments ending at 100 and 200 with 5 and 7 messages, and fromTimeStamp
			// 100, give 7.
			@SuppressWarnings("unchecked")
			List<Long> results = this.getHibernateTemplate().find("select sum(messagesArchived) from MailboxRunIncrements where endTime > ?", fromTimeStamp);
			
			if(results.size() > 0 && results.get(0) != null)
			{
				archivedMessage = results.get(0).longValue();
			}
		}
		catch(Exception e)
		{
			throw new RetainConfigDataAccessException(e);
		}
		
		return archivedMessage;
	}
	
	
	/**
	 * Fetches all the archived messages by all the mailbox runs belonging to a job run.
	 * 
	 * @param jobRun	- Job which has mailbox runs associated with it.
	 * @return			- Count of total archived messages, or 0 if none.
	 */
	public long getArchivedMessagesInMailboxRuns(final JobRuns jobRun)
	{
		long archivedMessage = 0;
		
		try
		{
			// The joins are inner, so a mailbox run with no increments adds nothing to the sum.
			@SuppressWarnings("unchecked")
			List<Long> results = this.getHibernateTemplate().find("select sum(mri.messagesArchived) from JobRuns as jr join jr.mailboxRuns as mr join mr.mailboxRunIncrements as mri where jr.jobRunId = ?", jobRun.getJobRunId()); 
					
			if(results.size() > 0 && results.get(0) != null)
			{
				archivedMessage = results.get(0).longValue();
			}			
		}
		catch(Exception e)
		{
			throw new RetainConfigDataAccessException(e);
		}
		
		return archivedMessage;
	}
	
	
	/**
	 * Sums error occurrences across all mailbox runs of the job run, or 0 when there are none.
	 */
	public long getErrorsInMailboxRuns(final JobRuns jobRun)
	{
		long errors = 0;
		
		try
		{
			@SuppressWarnings("unchecked")
			List<Long> results = this.getHibernateTemplate().find("select sum(mre.occurrences) from JobRuns as jr join jr.mailboxRuns as mr join mr.mailboxRunErrors as mre where jr.jobRunId = ?", jobRun.getJobRunId());
			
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
	

	/**
	 * 
	 * Gets the most recent end time saved for the mailbox run increments of a job run.
	 * 
	 * @param jobRun - JobRun objects associated with mailboxes which we are getting the savedTime for.
	 * @return - Latest end time, or 0 if none.
	 */
	public long getLastUpdatedTime(final JobRuns jobRun)
	{
		long lastUpdateTimestamp = 0;
		
		try
		{
			// Only mailbox runs that have increments take part in the max, because the joins are
			// inner.
			@SuppressWarnings("unchecked")
			List<Long> results = this.getHibernateTemplate().find("select max(mri.endTime) from JobRuns as jr join jr.mailboxRuns as mr join mr.mailboxRunIncrements as mri where jr.jobRunId = ?", jobRun.getJobRunId());
			
			if(results.size() > 0 && results.get(0) != null)
			{
				lastUpdateTimestamp = results.get(0).longValue();
			}
		}
		catch(Exception e)
		{
			throw new RetainConfigDataAccessException(e);
		}
		
		return lastUpdateTimestamp;
	}
	
	
	
	
	/**
	 * Mailbox of the job run's most recently started mailbox run, or null if the job run has none.
	 * The query runs on MailboxRuns, not on increments.
	 */
	@SuppressWarnings("unchecked")
	public String getCurrentActiveMailbox(final JobRuns jobRun)
	{		
		// The order and the fetch mode must be set before createCriteria. Calls made after it
		// apply to the jobRun subcriteria, not to MailboxRuns. The address book cache is
		// join-fetched in the same select.
		DetachedCriteria query = DetachedCriteria.forClass(MailboxRuns.class)
				.addOrder(Property.forName("startTime").desc())
				.setFetchMode("addressBookCache", FetchMode.JOIN)
				.createCriteria("jobRun")
				.add(Restrictions.eq("jobRunId", jobRun.getJobRunId()));
		
		// Offset 0, max 1, so only the latest started run is loaded.
		List<MailboxRuns> run = this.getHibernateTemplate().findByCriteria(query,0,1);
		
		if(run.size() > 0)
		{
			return run.get(0).getAddressBookCache().getMailbox();
		}
				
		return null;
	}
	
	
	@Override
	protected Class<MailboxRunIncrements> getDomainClass()
	{
		return MailboxRunIncrements.class;
	}
}
