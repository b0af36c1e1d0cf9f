/*
 * Reads ErrorMessage rows by the id of their mailbox, optionally narrowed by error type. Each
 * failure is logged before it is wrapped in RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.ErrorMessage;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.List;

public class ErrorMessageDaoImpl extends
		GenericDao<ErrorMessage> {

	@Override
	protected Class<ErrorMessage> getDomainClass() {
		return ErrorMessage.class;
	}
	
	private static final MNLogger log = MNLoggerImpl.getMNLogger(ErrorMessageDaoImpl.class);

	@SuppressWarnings("unchecked")
	public List<ErrorMessage> getErrorsByJobMailboxId(long jobMailoxId) {
		try {
			List<ErrorMessage> e = getHibernateTemplate().find("from ErrorMessage as e join fetch e.mailbox as m where e.mailbox.id= ?", 
					new Object[] { jobMailoxId });
			return (e == null || e.isEmpty()) ? null : e;
		}
		catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<ErrorMessage> getErrorsByJobMailboxIdAndErrorType(long jobMailoxId, int type) {
		try {
			List<ErrorMessage> e = getHibernateTemplate().find("from ErrorMessage as e where e.mailbox.id= ? and e.type= ?", 
					new Object[] { jobMailoxId, type });
			return (e == null || e.isEmpty()) ? null : e;
		}
		catch (Exception ex) {
			log.error(ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}

}
