/*
 * Looks up Engine rows by engine id, optionally narrowed by type, and deletes all rows for an
 * engine id one at a time through the inherited delete. Failures are wrapped in
 * RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.Engine;

import java.util.List;

public class EngineDaoImpl  extends GenericDao<Engine> {

	@Override
	protected Class<Engine> getDomainClass() {
		return Engine.class;
	}

	public List<Engine> getByEngineIdAndType(final String engineId, String type) throws RetainConfigDataAccessException {
		try {
			List<Engine> list = getHibernateTemplate().find("from Engine as e where e.engineId = ? and e.type = ? ",
					new Object[] { engineId, type });
			return list;
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	public List<Engine> getByEngineId(final String engineId) throws RetainConfigDataAccessException {
		try {
			List<Engine> list = getHibernateTemplate().find("from Engine as e where e.engineId = ? ",
					new Object[] { engineId });
			return list;
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}
	
	/**
	 * Returns the number of rows deleted. An empty result gives 0 because the loop never runs.
	 */
	public int deleteByEngineId(String engineId) throws RetainConfigDataAccessException {
		try {
			List<Engine> infoList = getByEngineId(engineId);
			if(infoList == null)
				return 0;
			for(Engine info:infoList)
				delete(info);
			return infoList.size();
		}
		catch (RetainConfigDataAccessException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}
}
