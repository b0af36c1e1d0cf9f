/*
 * Reads and deletes ScheduleOption rows through the HibernateTemplate inherited from GenericDao,
 * keyed by schedule id, job type and property name. Any exception from a query is wrapped in
 * RetainConfigDataAccessException. Where the job type arrives as an int, it is turned into text
 * with +"" before binding, which is the form getByScheduleIdAndType receives. Deletion first loads
 * the matching rows with getByScheduleIdAndType and then removes them one by one with the
 * inherited delete.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.ScheduleOption;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ScheduleOptionDaoImpl extends GenericDao<ScheduleOption> {
    @Override
	protected Class<ScheduleOption> getDomainClass() {
		return ScheduleOption.class;
	}
    
    public List<ScheduleOption> getByScheduleIdAndType(String scheduleId, String scheduleJobType) throws RetainConfigDataAccessException{
    	try {
    		// Positional parameters are bound in array order: the first ? takes scheduleId and the
    		// second takes scheduleJobType.
    		List<ScheduleOption> infoList = this.getHibernateTemplate().find("from ScheduleOption as o where o.scheduleId = ? and o.type = ? "    				, new Object []{scheduleId, scheduleJobType });
            return infoList;
    	} catch(Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
		}
    } 

    public List<ScheduleOption> getByScheduleIdTypeAndPropertyName(String scheduleId, String propertyName, int scheduleJobType) throws RetainConfigDataAccessException{
    	try {
    		// scheduleJobType+"" binds the int as text, so 3 is bound as "3".
    		List<ScheduleOption> infoList = this.getHibernateTemplate().find("from ScheduleOption as o where o.scheduleId = ? and o.propertyName = ? and o.type=? "    				, new Object []{scheduleId, propertyName, scheduleJobType+"" });
            return infoList;
    	} catch(Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
		}
    } 
    

    /**
     * Returns the number of rows deleted, counted from the loaded list, or 0 when nothing matches.
     */
    public int deleteByScheduleIdAndType(String scheduleId, String scheduleJobType) throws RetainConfigDataAccessException{
    	try {
    		List<ScheduleOption> scheduleList = getByScheduleIdAndType(scheduleId, scheduleJobType);
        	if (scheduleList == null || scheduleList.isEmpty())
        		return 0;
        	for (ScheduleOption schedule : scheduleList) {
        		delete(schedule);
        	}
        	return scheduleList.size();
    	} catch(RetainConfigDataAccessException ex) {
    		throw ex;
    	} catch(Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
		}
    }
    
	/**
	 * Look up the schedules of the given type.
	 *
	 * @param scheduleType
	 *            schedule job type
	 * @return set of schedule names
	 */
    public Set<String> getAllSchedulesByOptionType(int scheduleType) throws RetainConfigDataAccessException{
    	// A null prefix leaves out the LIKE clause, so schedules of the type are returned whatever
    	// their id.
    	return getAllSchedulesByTypeAndSchedulePrefix(scheduleType, null);
    }
    
	/**
	 * Look up the schedules of the given type, optionally limited to those
	 * whose id starts with the given prefix.
	 *
	 * @param scheduleJobType
	 *            schedule job type
	 * @param filterBySchedulePrefix
	 *            schedule id prefix, or null for all schedules
	 * @return set of schedule names, ordered by schedule id
	 */
	public Set<String> getAllSchedulesByTypeAndSchedulePrefix(int scheduleJobType, String filterBySchedulePrefix) throws RetainConfigDataAccessException
	{
		try {

			// LinkedHashSet keeps the query's order by scheduleId and keeps one copy of an id that
			// comes back on more than one row.
			Set<String> nameSet = new LinkedHashSet<String>();
			// The array length must equal the number of ? placeholders: 2 without a prefix, 3 with
			// one.
			Object[] criteria = new Object[filterBySchedulePrefix != null ? 3 : 2];
			criteria[0] = scheduleJobType+"";
			criteria[1] = "CurrentScheduleType";
			// The prefix is lowercased and given a trailing %, so "Daily" becomes "daily%". It is
			// compared with lower(o.scheduleId), so the match ignores case.
			if (filterBySchedulePrefix != null)
				criteria[2] = filterBySchedulePrefix.toLowerCase()+"%";
			
			StringBuffer sql = new StringBuffer("select o.scheduleId from ScheduleOption as o where o.type = ? and o.propertyName = ? ");
			if ( filterBySchedulePrefix != null ) {
				sql.append("and lower(o.scheduleId) LIKE ? ");
			}
			sql.append("order by o.scheduleId");
			List<String> list = this.getHibernateTemplate().find(sql.toString(), criteria);
			// Returns an empty set rather than null when no rows match.
			if (list == null || list.isEmpty())
				return nameSet;
			
			nameSet.addAll(list);
			return nameSet;

		} catch(Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
		}
	}

}
