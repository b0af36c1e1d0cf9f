/*
 * Binds the generic DAO to scheduled parameter entities and declares no queries of its own.
 */
package com.dorroren.cfg.dao.hibernate.stats;

import com.dorroren.cfg.dao.hibernate.GenericDao;
import com.dorroren.cfg.model.stats.ScheduledParameters;

public class ScheduledParametersDaoImpl extends GenericDao<ScheduledParameters> 
{	
	@Override
	protected Class<ScheduledParameters> getDomainClass()
	{
		return ScheduledParameters.class;
	}
}
