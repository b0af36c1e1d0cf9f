/*
 * Finds a server record by its exact name, returning the first match or null, with failures
 * surfaced as RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate.stats;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.GenericDao;
import com.dorroren.cfg.model.stats.Servers;

import java.util.List;

public class ServersDaoImpl extends GenericDao<Servers>
{		
	@SuppressWarnings("unchecked")
	public Servers getServerByName(String serverName)
	{
		Servers scheduleJob = null;
		
		// A RetainConfigDataAccessException is passed through as is and any other exception is
		// wrapped, so callers only see that one exception type.
		try
		{
			List<Servers> servers = this.getHibernateTemplate().find("from Servers where name=?", serverName);
			
			if(StatsDaoHelper.checkForGoodResults(servers))
			{
				scheduleJob = servers.get(0);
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
	
	@Override
	protected Class<Servers> getDomainClass()
	{
		return Servers.class;
	}
}
