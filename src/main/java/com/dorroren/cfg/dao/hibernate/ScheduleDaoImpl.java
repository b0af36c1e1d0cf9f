/*
 * Reads and deletes Schedule rows keyed by scheduleId, alone or together with a type string. The
 * two delete methods load matches through the matching getter, remove each row and return how many
 * they found. getSortedByScheduleIdAndType builds its ORDER BY from caller-supplied column names,
 * each of which must pass SORT_COLUMN before it is appended. Failures surface as
 * RetainConfigDataAccessException, and exceptions already of that type are rethrown without being
 * wrapped again.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.Schedule;

import java.util.List;
import java.util.regex.Pattern;

public class ScheduleDaoImpl extends GenericDao<Schedule> {
    // sort columns are written into the query text, so only plain property names with an optional direction pass
    private static final Pattern SORT_COLUMN = Pattern.compile("[\\w.]+(\\s+(?i:asc|desc))?");

    @Override
    protected Class<Schedule> getDomainClass() {
        return Schedule.class;
    }

    /**
     * Returns every row with that scheduleId, of any type.
     */
    public List<Schedule> getByScheduleId(String scheduleId) throws RetainConfigDataAccessException{
    	try {
		Object[] criteria = new Object[1];
	    criteria[0] = scheduleId;
	    List<Schedule> infoList =
	        getHibernateTemplate().find("from Schedule as s where s.scheduleId = ?", criteria);

	    return infoList;
		} catch (Exception ex) {
           throw new RetainConfigDataAccessException(ex);
		}
    }

    public int deleteByScheduleId(String scheduleId)
        throws RetainConfigDataAccessException
    {
    	try {
	        List<Schedule> scheduleList = getByScheduleId(scheduleId);
	
	        if (scheduleList == null || scheduleList.isEmpty()) {
	            return 0;
	        }
	        for (Schedule schedule : scheduleList) {
	            delete(schedule);
	        }
	        // The count is of rows loaded before deletion, so two schedules with the ID give 2.
	        return scheduleList.size();
    	} catch (RetainConfigDataAccessException ex) {
    		// Passed through unchanged, so errors from getByScheduleId or delete are not wrapped
    		// twice.
    		throw ex;
    	} catch (Exception ex) {
            throw new RetainConfigDataAccessException(ex);
        }
    }

    public int deleteByScheduleIdAndType(String scheduleId, String type)
        throws RetainConfigDataAccessException
    {
    	try {
	        List<Schedule> scheduleList = getByScheduleIdAndType(scheduleId, type);
	
	        if (scheduleList == null || scheduleList.isEmpty()) {
	            return 0;
	        }
	        for (Schedule schedule : scheduleList) {
	            delete(schedule);
	        }
	        // Same count rule as deleteByScheduleId, limited to rows that also match the type.
	        return scheduleList.size();
    	} catch (RetainConfigDataAccessException ex) {
    		throw ex;
    	} catch (Exception ex) {
            throw new RetainConfigDataAccessException(ex);
        }
    }

    public List<Schedule> getByScheduleIdAndType(String scheduleId, String type)
        throws RetainConfigDataAccessException
    {
    	try {
    		Object[] criteria = new Object[2];
    		criteria[0] = scheduleId;
    		criteria[1] = type;
    		List<Schedule> infoList =
    				getHibernateTemplate().find("from Schedule as s where s.scheduleId = ? and s.type = ? ",
    						criteria);
    		return infoList;
    	} catch (Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
    	}
    }

    public List<Schedule> getSortedByScheduleIdAndType(String scheduleId, String type, String[] sortColumns)
    	throws RetainConfigDataAccessException {
    		try {
    			Object[] criteria = new Object[2];
    			criteria[0] = scheduleId;
    			criteria[1] = type;
    			StringBuffer sb = new StringBuffer("from Schedule as s where s.scheduleId = ? and s.type = ?");
    			int j = 0;
    			if( sortColumns != null ){
    				sb.append(" order by ");
    				for( String name : sortColumns ){
    					// Each name is checked before it reaches the query text. "s.startTime
    					// desc" and "name ASC" pass, while "name;x" or "name desc, other" fail.
    					// The resulting IllegalArgumentException is wrapped by the catch below.
    					if( !SORT_COLUMN.matcher( String.valueOf( name ) ).matches() )
    						throw new IllegalArgumentException( "Invalid sort column" );
    					sb.append( name );
    					// j counts the names appended so far, so commas go only between names. For
    					// example, {"s.time desc", "s.id"} gives " order by s.time desc,s.id".
    					j++;
    					if( j < sortColumns.length )
    						sb.append( "," );
    				}
    			}
    			List<Schedule> infoList =
    				getHibernateTemplate().find(sb.toString(), criteria);
				return infoList;
    		} catch (Exception ex) {
    			// Wraps query failures and rejected sort columns alike.
    			throw new RetainConfigDataAccessException(ex);
			}
    	}
}
