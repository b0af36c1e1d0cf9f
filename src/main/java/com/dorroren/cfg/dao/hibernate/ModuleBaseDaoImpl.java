/*
 * Reads ModuleBase rows through the inherited Hibernate template, filtering on the exposed and
 * configured flags and on the module subtype. The subtype is matched against the ordinal of a
 * MessagingSystemTypes value. The two-argument getAllModulesByApplication does the filtered work,
 * and the fully configured and unconfigured lookups pass true or false to it. Every query failure
 * is rethrown wrapped in RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.ModuleBase;
import com.dorroren.cfg.model.enumerator.MessagingSystemTypes;

import java.util.List;

public class ModuleBaseDaoImpl extends GenericDao<ModuleBase>{

	@Override
	protected Class<ModuleBase> getDomainClass() {
		return ModuleBase.class;
	}
	
	public List<ModuleBase> getAllFullyConfiguredModules() {
		try{
			// Unlike the per-application lookups, this query does not restrict moduleType, and it
			// sorts by subtype rather than by install date.
			List<ModuleBase> list = getHibernateTemplate().find("from ModuleBase m where exposed=1 and configured=1 order by moduleSubType asc" );
			return list;
		} catch (Exception ex) {
		   throw new RetainConfigDataAccessException(ex);
		}
	}
	

	
	public List<ModuleBase> getAllFullyConfiguredModulesByApplication(MessagingSystemTypes type) {
		return getAllModulesByApplication(type, true);	
	}
	
	
	public List<ModuleBase> getAllUnconfiguredModulesByApplication(MessagingSystemTypes type) {
		return getAllModulesByApplication(type, false);	
	}
	
	public List<ModuleBase> getAllModulesByApplication (MessagingSystemTypes type) {
		try{
			// Matches only moduleType 0 and ignores the exposed and configured flags entirely.
			List<ModuleBase> list = getHibernateTemplate().find("from ModuleBase m where moduleType=0 and moduleSubType=? order by installDate", type.ordinal() );
			return list;
		} catch (Exception ex) {
		   throw new RetainConfigDataAccessException(ex);
		}
	}
	
	
	public List<ModuleBase> getAllModulesByApplication(MessagingSystemTypes type, boolean configured) {
		
		try{
			// Positional parameters must line up with the ? marks in the query chosen below. With
			// a type the array is [ordinal, flag, flag], for example [2, 1, 1]. With a null type
			// it is [flag, flag] and the subtype clause is dropped.
			Object[] criteria = new Object[type == null ? 2 : 3];
			
			// pp tracks the next free slot, so the flag lands at index 1 after a type or at index
			// 0 without one.
			int pp=0;
			if (type != null) {
				criteria[pp++] = type.ordinal();
			}
			// the same flag is bound to both "exposed" and "configured"
			criteria[pp] = configured ? 1 : 0;
			pp++;
			criteria[pp] = criteria[pp - 1];
			
			String query = "from ModuleBase m where moduleType=0 and moduleSubType=? and exposed=? and configured=? order by installDate";
			if (type == null) {
				query = "from ModuleBase m where moduleType=0 and exposed=? and configured=? order by installDate";
			}
			
			List<ModuleBase> list = getHibernateTemplate().find(query, criteria );
		
			return list;
		} catch (Exception ex) {
		   throw new RetainConfigDataAccessException(ex);
		}
		

	}

	
	
}
