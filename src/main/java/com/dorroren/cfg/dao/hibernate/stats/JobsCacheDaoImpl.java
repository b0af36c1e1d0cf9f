/*
 * Looks up a cached job by its native string id, returning a single match or null.
 */
package com.dorroren.cfg.dao.hibernate.stats;

import com.dorroren.cfg.dao.hibernate.GenericDao;
import com.dorroren.cfg.model.stats.JobsCache;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class JobsCacheDaoImpl extends GenericDao<JobsCache>
{	
	@SuppressWarnings("unchecked")
	public JobsCache getCachedJob(String jobStringId)
	{
		DetachedCriteria query = DetachedCriteria.forClass(JobsCache.class)
														.add(Restrictions.eq("jobNativeId", jobStringId));
		
		// Caps the result at one row; if several cache entries share the id, it is unspecified
		// which one comes back because no order is set.
		List<JobsCache> job = this.getHibernateTemplate().findByCriteria(query,0,1);
		
		if(job.size() > 0)
		{
			return job.get(0);
		}
		else
		{
			return null;
		}
	}

	
	@Override
	protected Class<JobsCache> getDomainClass() {
		return JobsCache.class;
	}
}
