/*
 * Reads server usage samples by their tstamp field: either the newest sample with its server
 * loaded, or every sample older than a cutoff.
 */
package com.dorroren.cfg.dao.hibernate.stats;

import com.dorroren.cfg.dao.hibernate.GenericDao;
import com.dorroren.cfg.model.stats.ServerUsage;

import java.util.List;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;

public class ServerUsageDaoImpl extends GenericDao<ServerUsage> 
{	
	@SuppressWarnings("unchecked")
	public ServerUsage getLastEntryByTimestamp()
	{
		DetachedCriteria query = DetachedCriteria.forClass(ServerUsage.class)
		.addOrder(Property.forName("tstamp").desc())
		.setFetchMode("server", FetchMode.JOIN);
		
		// Sorting by tstamp descending and taking one row gives the newest sample; an empty table
		// returns null.
		List<ServerUsage> serverUsages = this.getHibernateTemplate().findByCriteria(query, 0, 1);
		
		if(serverUsages.size() > 0 && serverUsages.get(0) != null)
		{
			return serverUsages.get(0);
		}
		else
		{
			return null;
		}
	}
	
	
	@SuppressWarnings("unchecked")
	public List<ServerUsage> getServerUsagesOlderThan(long timestamp)
	{
		// The comparison is strict, so a sample stamped exactly at the cutoff is left out. An
		// empty result is returned as an empty list, not turned into null.
		DetachedCriteria query = DetachedCriteria.forClass(ServerUsage.class)
			.add(Restrictions.lt("tstamp", timestamp));
			
		List<ServerUsage> serverUsages = this.getHibernateTemplate().findByCriteria(query);
		
		return serverUsages;
	}
	
	
	@Override
	protected Class<ServerUsage> getDomainClass()
	{
		return ServerUsage.class;
	}
}
