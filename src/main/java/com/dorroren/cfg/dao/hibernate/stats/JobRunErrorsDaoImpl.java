/*
 * Binds the generic DAO to job run error entities and adds no queries of its own.
 */
package com.dorroren.cfg.dao.hibernate.stats;

import com.dorroren.cfg.dao.hibernate.GenericDao;
import com.dorroren.cfg.model.stats.JobRunErrors;

public class JobRunErrorsDaoImpl extends GenericDao<JobRunErrors> 
{	
	@Override
	protected Class<JobRunErrors> getDomainClass()
	{
		return JobRunErrors.class;
	}
}
