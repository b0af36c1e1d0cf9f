/*
 * Reads JobMailbox rows through Hibernate HQL queries. Rows are selected by job id and type,
 * process id, address book entry uid or email, record id, or a date range. The lookup methods pass
 * positional values to getHibernateTemplate().find. The date-range reports instead build
 * named-parameter queries and hand them to performGenericHQLNamedQuery, capped at MAX_RESULT_SIZE
 * rows. Single-record lookups return the first row of the list or null, the reports return null
 * rather than an empty list, and failures in the find-based methods are logged and rethrown
 * wrapped in RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.JobMailbox;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.hibernate.HappyHibernate;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Session;

public class JobMailboxDaoImpl extends GenericDao<JobMailbox> {
	
	@Override
	protected Class<JobMailbox> getDomainClass() {
		return JobMailbox.class;
	}
	
	private static final MNLogger log = MNLoggerImpl
			.getMNLogger(JobMailboxDaoImpl.class);
	/**
	 * Row cap for the date-range reports, read once at class load from the stats.maxresults
	 * setting with 1000 as the fallback; being static final, a changed setting takes effect only
	 * when the class is loaded again.
	 */
	private static final int MAX_RESULT_SIZE = EngineGlobals
			.getMiscInt("stats.maxresults", 1000);
	
	public List<JobMailbox> getByJobIdAndProcId(final String jobId, int jobType, final String proc_id) throws RetainConfigDataAccessException {
		try {
			// The array order follows the placeholders in the query (proc_id first), not the
			// method's parameter order; reordering either one binds values to the wrong columns.
			Object[] criteria = new Object[] {proc_id, jobId, jobType};
			List<JobMailbox> jobOptionList = (List<JobMailbox>) getHibernateTemplate()
				.find("from JobMailbox as o where o.proc_id= ? and o.job.jobId = ? and o.job.type = ? order by o.proc_id, o.started asc" , criteria);

			return jobOptionList;
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	/**
	 * Rows are sorted by start time ascending, so the one returned is the earliest-started record
	 * for this process, job, type and entry uid.
	 */
	public JobMailbox getByJobIdAndJobtypeAndIntuuidAndProcId(final String jobId, int jobType,final String intuuid, final String proc_id) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = new Object[] {proc_id, jobId, jobType, intuuid };
			List<JobMailbox> list = (List<JobMailbox>) getHibernateTemplate()
				.find("from JobMailbox as o where o.proc_id= ? and o.job.jobId = ? and o.job.type = ? and o.abentry.uid = ? order by o.started asc" , criteria);

			if (null == list || list.isEmpty()) {
				return null;
			} else {
				return list.get(0);
			}
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
}
	
	
	public List<JobMailbox> getByJobId(final String jobId, int jobType) throws RetainConfigDataAccessException {
			try {
				Object[] criteria = new Object[] {jobId, jobType};
				List<JobMailbox> jobOptionList = (List<JobMailbox>) getHibernateTemplate()
					.find("from JobMailbox as o join fetch o.abentry as a where o.job.jobId = ? and o.job.type = ? order by o.proc_id, o.started asc" , criteria);

				return jobOptionList;
			} catch (Exception ex) {
				log.error(ex);
				throw new RetainConfigDataAccessException(ex);
			}
		}
	
	/**
	 * userId is matched against the abentry email, not an id, and the query has no order by, so
	 * when several rows match, which one comes first is up to the database.
	 */
	public JobMailbox getByJobIdAndUserIdAndProcId(final String jobId, final String userId, final String proc_id) {
		try {
			Object[]  criteria = new Object[] {proc_id, jobId, userId };
			List<JobMailbox>	jm = (List<JobMailbox>) getHibernateTemplate()
					.find("from JobMailbox as o join fetch o.abentry as a where o.proc_id= ? and o.job.jobId = ? and o.abentry.email = ?" , criteria);
				
			if (null == jm || jm.isEmpty()) {
				return null;
			} else {
				return jm.get(0);
			}
			
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public JobMailbox getByUserId(final String userId) {
		try {
			Object[]  criteria = new Object[] {userId };
			// Same email match as above but across every job and process, again taking the first
			// unordered row.
			List<JobMailbox>	jm = (List<JobMailbox>) getHibernateTemplate()
					.find("from JobMailbox as o join fetch o.abentry as a where o.abentry.email = ?" , criteria);
				
			if (null == jm || jm.isEmpty()) {
				return null;
			} else {
				return jm.get(0);
			}
			
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	/**
	 * Returns list of job_mailbox records for supplied abentry ids and 
	 * daterange.
	 * @param abid abentry ids
	 * @param bd begin of the date range
	 * @param ed end of the date range
	 * @return matching records, or null if none
	 */
	public List<JobMailbox> getByABIdsAndDaterange(List<Long> abid, long bd, long ed) {
		// A record qualifies only if it started at or after bd and ended at or before ed, so runs
		// that straddle either bound are left out.
		String hibQuery = "select o from JobMailbox o join fetch o.abentry as a where o.abentry.id in (:ids) and o.started >= :bd and o.ended <= :ed order by o.started desc";
		Object[] criteria = new Object[] {abid, bd, ed };
		List<Object> param = Arrays.asList(criteria);
		String[] keyColums = new String[] {"ids", "bd", "ed" };

		// Reads from row 0 for at most MAX_RESULT_SIZE rows, newest first; with the default cap of
		// 1000, any older matches past the first 1000 are dropped.
		List<?> result = performGenericHQLNamedQuery(hibQuery, param, keyColums, 0, MAX_RESULT_SIZE);

		if (null == result || result.isEmpty()) {
			return null;
		}
		// Copies the untyped result into a typed list; an empty result has already returned null,
		// so callers must test for null rather than emptiness.
		List<JobMailbox> jm = new ArrayList<JobMailbox>();
		jm.addAll((Collection<? extends JobMailbox>)result);
		return jm;
	}
	
	/**
	 * Returns list of job_mailbox records for supplied domain and 
	 * daterange.
	 * @param email email pattern
	 * @param bd begin of the date range
	 * @param ed end of the date range
	 * @return matching records, or null if none
	 */
	public List<JobMailbox> getByEmailPrefixAndDaterangeForSummary(String email, long bd, long ed) {
		// email goes into the like clause unchanged, so the caller supplies any % wildcards needed
		// to match a prefix or a domain.
		String hibQuery = "select o from JobMailbox o join fetch o.abentry as a where a.email like :email and o.started >= :bd and o.ended <= :ed order by o.started desc";
		Object[] criteria = new Object[] {email, bd, ed };
		List<Object> param = Arrays.asList(criteria);
		String[] keyColums = new String[] {"email", "bd", "ed" };

		List<?> result = performGenericHQLNamedQuery(hibQuery, param, keyColums, 0, MAX_RESULT_SIZE);

		if (null == result || result.isEmpty()) {
			return null;
		}
		List<JobMailbox> jm = new ArrayList<JobMailbox>();
		jm.addAll((Collection<? extends JobMailbox>)result);
		return jm;
	}
	
	
	
	/**
	 * Returns list of job_mailbox records with errors (or errors and warnings)
	 * for supplied domain and daterange.
	 * @param email email pattern
	 * @param bd begin of the date range
	 * @param ed end of the date range
	 * @param errorOnly true to only include records with errors
	 * @return matching records, or null if none
	 */
	
	public List<JobMailbox> getByEmailPrefixAndDaterangeForErrorsAndWarnings(String email, long bd, long ed, boolean errorOnly) {
		String hibQuery = "select o from JobMailbox o join fetch o.abentry as a where a.email like :email and o.started >= :bd and o.ended <= :ed ";
		// errorOnly true keeps rows with errors>0; false also keeps warning-only rows, so a run
		// with 0 errors and 3 warnings is returned only when errorOnly is false.
		if(errorOnly)
			hibQuery += "and o.errors>0 ";
		else
			hibQuery += "and ( o.errors>0 or o.warnings>0 )";
		// The sort clause is appended after the chosen filter so both variants share the same
		// newest-first ordering.
		hibQuery += "order by o.started desc";
		Object[] criteria = new Object[] {email, bd, ed };
		List<Object> param = Arrays.asList(criteria);
		String[] keyColums = new String[] {"email", "bd", "ed" };

		List<?> result = performGenericHQLNamedQuery(hibQuery, param, keyColums, 0, MAX_RESULT_SIZE);

		if (null == result || result.isEmpty()) {
			return null;
		}
		List<JobMailbox> jm = new ArrayList<JobMailbox>();
		jm.addAll((Collection<? extends JobMailbox>)result);
		return jm;
	}


	private void closeHibernate(Session hsession, boolean fromException) {
		if (null != hsession) {
			HappyHibernate h = new HappyHibernate(hsession);
			h.closeHibernate(fromException);
		}
	}
	
	public JobMailbox getByJobMailboxId(final long jobMailoxId) {
		try {
			Object[]  criteria = new Object[] {jobMailoxId };
			List<JobMailbox>	jm = (List<JobMailbox>) getHibernateTemplate()
					.find("from JobMailbox as o join fetch o.abentry as a where o.id= ?" , criteria);
				
			if (null == jm || jm.isEmpty()) {
				return null;
			} else {
				return jm.get(0);
			}
			
		} catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
}
