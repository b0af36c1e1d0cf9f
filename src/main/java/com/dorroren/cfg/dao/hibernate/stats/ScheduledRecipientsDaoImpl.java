/*
 * Binds the generic DAO to scheduled recipient entities and declares no queries of its own.
 */
package com.dorroren.cfg.dao.hibernate.stats;

import com.dorroren.cfg.dao.hibernate.GenericDao;
import com.dorroren.cfg.model.stats.ScheduledRecipients;

public class ScheduledRecipientsDaoImpl extends GenericDao<ScheduledRecipients> 
{	
	@Override
	protected Class<ScheduledRecipients> getDomainClass()
	{
		return ScheduledRecipients.class;
	}
}
