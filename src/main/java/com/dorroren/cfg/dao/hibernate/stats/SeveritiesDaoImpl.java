/*
 * Finds a severity record by its name, returning the first match or null.
 */
package com.dorroren.cfg.dao.hibernate.stats;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.GenericDao;
import com.dorroren.cfg.model.stats.Severities;

import java.util.List;

public class SeveritiesDaoImpl extends GenericDao<Severities> 
{	
	@SuppressWarnings("unchecked")
	public Severities getSeverityByName(String errorName)
	{
		Severities error = null;
		
		// Any exception from the query or the helper is wrapped in a new
		// RetainConfigDataAccessException; there is no separate pass-through branch as in
		// ErrorsDaoImpl.
		try
		{
			List<Severities> severities = this.getHibernateTemplate().find("from Severities where name=?", errorName);
			
			if(StatsDaoHelper.checkForGoodResults(severities))
			{
				error = severities.get(0);
			}
		}
		catch(Exception e)
		{
			throw new RetainConfigDataAccessException(e);
		}
		
		return error;
	}
	
	
	
	@Override
	protected Class<Severities> getDomainClass()
	{
		return Severities.class;
	}
}
