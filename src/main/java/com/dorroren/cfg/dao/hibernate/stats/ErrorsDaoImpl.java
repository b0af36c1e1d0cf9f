/*
 * Finds an error record by its name with an HQL query, returning the first match or null and
 * putting any failure into the project's data access exception.
 */
package com.dorroren.cfg.dao.hibernate.stats;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.GenericDao;
import com.dorroren.cfg.model.stats.Errors;

import java.util.List;

public class ErrorsDaoImpl extends GenericDao<Errors>
{	
	@SuppressWarnings("unchecked")
	public Errors getErrorByName(String errorName)
	{
		Errors error = null;
		// A RetainConfigDataAccessException is rethrown unchanged so it is not wrapped twice,
		// while any other exception is wrapped once.
		try
		{
			List<Errors> errors = this.getHibernateTemplate().find("from Errors where name=?", errorName);
			
			if(StatsDaoHelper.checkForGoodResults(errors))
			{
				error = errors.get(0);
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
		
		return error;
	}
	
	
	
	@Override
	protected Class<Errors> getDomainClass()
	{
		return Errors.class;
	}
}
