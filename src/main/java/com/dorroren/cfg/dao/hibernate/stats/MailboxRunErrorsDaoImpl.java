/*
 * Binds the generic DAO to mailbox run error entities and adds no queries of its own.
 */
package com.dorroren.cfg.dao.hibernate.stats;

import com.dorroren.cfg.dao.hibernate.GenericDao;
import com.dorroren.cfg.model.stats.MailboxRunErrors;

public class MailboxRunErrorsDaoImpl extends GenericDao<MailboxRunErrors> 
{	
	@Override
	protected Class<MailboxRunErrors> getDomainClass()
	{
		return MailboxRunErrors.class;
	}
}
