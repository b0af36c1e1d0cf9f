/*
 * Reads ModuleOption rows joined to their owning module, narrowed by application instance name,
 * moduleType 0 and a module subtype. The subtype is given either as a MessagingSystemTypes ordinal
 * or as a fixed number written into the query. The forest, general, domain and BES server lookups
 * are thin wrappers that fix the category, group or system type and delegate to
 * getByNameTypeCategoryAndGroup or getByNameTypeAndCategory. Each list query copies its results
 * into a fresh ArrayList, so callers get an empty list rather than null when nothing matches, and
 * failures are wrapped in RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.ModuleOption;
import com.dorroren.cfg.model.enumerator.MessagingSystemTypes;

import java.util.ArrayList;
import java.util.List;

public class ModuleOptionDaoImpl extends GenericDao<ModuleOption> {

	@Override
	protected Class<ModuleOption> getDomainClass() {
		return ModuleOption.class;
	}
	
	
	
	public List<String> getAllDomains(String instanceName) {
		try{
			List<String> result = new ArrayList<String>();
			// Returns only the value of each 'name' option under category 'domain' for modules of
			// subtype 1 in the given instance; the copy below yields an empty list when none
			// match.
			List<String> list = getHibernateTemplate().find("Select o.propertyValue from ModuleOption as o join o.module as m where o.category='domain' and o.subCategory='info' and o.type='base' and o.group='default' and o.propertyName='name' and m.applicationInstance=? and m.moduleType=0 and m.moduleSubType=1", instanceName );
			if (list != null && ! list.isEmpty()) {
				result.addAll(list);
			}
			return result;
		} catch (Exception e) {
		   throw new RetainConfigDataAccessException(e);
		}
		
	}
	

	public List<ModuleOption> getForestProperties(String instanceName) {
		// Forest options are always read from the exchange module, whatever system type the caller
		// works with elsewhere.
		return getByNameTypeAndCategory(instanceName, "forest", MessagingSystemTypes.exchange);
	}
	
	public List<ModuleOption> getGeneralProperties(String instanceName,  MessagingSystemTypes type) {
		return getByNameTypeAndCategory(instanceName, "general", type);		
	}
	
	public List<ModuleOption> getDomainProperties(String instanceName, String domainName) {
		// The domain name is matched against the option group, so each domain's options sit in
		// their own group under category 'domain'.
		return getByNameTypeCategoryAndGroup(instanceName, "domain", domainName, MessagingSystemTypes.exchange);
	}
	
	
	public List<ModuleOption> getByNameTypeCategoryAndGroup(String instanceName, String category, String group, MessagingSystemTypes type) {
		try{
			List<ModuleOption> result = new ArrayList<ModuleOption>();
			// The fetch join loads each option's module in the same query. Parameters are bound in
			// the order category, group, instance, subtype ordinal, and results come back in
			// propertyOrder.
			List<ModuleOption> list = getHibernateTemplate().find("Select o from ModuleOption as o join fetch o.module as m where o.category=? and o.group=? and m.applicationInstance=? and m.moduleType=0 and m.moduleSubType=? order by o.propertyOrder", category, group, instanceName, type.ordinal() );
			if (list != null && ! list.isEmpty()) {
				result.addAll(list);
			}
		
			return result;
		} catch (Exception e) {
		   throw new RetainConfigDataAccessException(e);
		}
	}
	
	
	public List<ModuleOption> getByNameTypeAndCategory(String instanceName, String category, MessagingSystemTypes type) {
		try{
			List<ModuleOption> result = new ArrayList<ModuleOption>();
			List<ModuleOption> list = getHibernateTemplate().find("Select o from ModuleOption as o join fetch o.module as m where o.category=? and m.applicationInstance=? and m.moduleType=0 and m.moduleSubType=? order by o.propertyOrder", category, instanceName, type.ordinal() );
			if (list != null && ! list.isEmpty()) {
				result.addAll(list);
			}
		
			return result;
		} catch (Exception e) {
			// Prints the stack trace before wrapping, which the sibling lookups do not do.
			e.printStackTrace();
		   throw new RetainConfigDataAccessException(e);
		}
	}
	
	public List<ModuleOption> getAllByInstance(String instanceName, MessagingSystemTypes type) {
		try{
			// Returns every option of the instance's module for that system type, regardless of
			// category or group.
			Object[] criteria = new Object[2];
			criteria[0] = instanceName; 
			criteria[1] = type.ordinal();
			
			
			List<ModuleOption> result = new ArrayList<ModuleOption>();
			List<ModuleOption> list = getHibernateTemplate().find("Select o from ModuleOption as o join fetch o.module as m where m.applicationInstance=? and m.moduleType=0 and m.moduleSubType=? order by o.propertyOrder", criteria );
			if (list != null && ! list.isEmpty()) {
				result.addAll(list);
			}
		
			return result;
		} catch (Exception e) {
		   throw new RetainConfigDataAccessException(e);
		}
	}
	
	
	
	public List<String> getAllBESServers(String instanceName) {
		try{
			List<String> result = new ArrayList<String>();
			// Same shape as getAllDomains, but reads category 'enterprise' names from modules of
			// subtype 5.
			List<String> list = getHibernateTemplate().find("Select o.propertyValue from ModuleOption as o join o.module as m where o.category='enterprise' and o.subCategory='info' and o.type='base' and o.group='default' and o.propertyName='name' and m.applicationInstance=? and m.moduleType=0 and m.moduleSubType=5", instanceName );
			if (list != null && ! list.isEmpty()) {
				result.addAll(list);
			}
			return result;
		} catch (Exception e) {
		   throw new RetainConfigDataAccessException(e);
		}
		
	}
	
	public List<ModuleOption> getBESServerProperties(String instanceName, String serverName) {
		// The server name is used as the option group, as domain names are, under the blackberry
		// system type.
		return getByNameTypeCategoryAndGroup(instanceName, "enterprise", serverName, MessagingSystemTypes.blackberry);
	}
	
	
	
}
