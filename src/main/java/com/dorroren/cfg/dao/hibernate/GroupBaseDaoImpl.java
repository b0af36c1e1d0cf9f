/*
 * Data access for GroupBase entities looked up by their groupId string. getByGroupId runs the base
 * query, getByNaturalId keeps its first match, and deleteByGroupId deletes each match through the
 * inherited delete. getAllGroupIds reads only the id column, optionally filtered by a like
 * pattern, in sorted order.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.GroupBase;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GroupBaseDaoImpl extends GenericDao<GroupBase>
{
	

	@Override
	protected Class<GroupBase> getDomainClass() 
	{
		return GroupBase.class;
	}
	
	/**
     * 
     * @param groupId
     * @return the first group with this id, or null
     * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
     */
    public GroupBase getByNaturalId( String groupId ) throws RetainConfigDataAccessException
    {
    	try
        { 
    		 Object[] criteria = new Object[1];
    		 criteria[0] = groupId;
    		 
    		 
             // The query has no order by, so when several groups share the id, the one returned is
             // whichever the database yields first.
             List<GroupBase> list = this.getByGroupId( groupId ); 
            if (list == null || list.isEmpty()){
                return null;
            }
            else{
                return list.get(0);
            }
        }
        catch(Exception ex){
            throw new RetainConfigDataAccessException(ex);
        }
    	
    }
    
    /**
     * 
     * @param groupId
     * @return the groups with this id
     * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
     */
    public List<GroupBase> getByGroupId( String groupId  ) throws RetainConfigDataAccessException
    {
    	try
        {
    		 Object[] criteria = new Object[1];
    		 criteria[0] = groupId;
    		 
    		 List<GroupBase> infoList = (List<GroupBase>)getHibernateTemplate().find("from GroupBase where groupId = ?", criteria);
    		   
            return infoList;
        }
        catch(Exception ex){
            throw new RetainConfigDataAccessException(ex);
        }
    }
    
    
    /**
     * 
     * @param groupId
     * @return the number of groups deleted
     * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
     */
    public int deleteByGroupId( String groupId ) throws RetainConfigDataAccessException
    {
        try
        {
        	List<GroupBase> infoList = this.getByGroupId( groupId );
        	if ( infoList == null) return 0;
        	for (GroupBase info : infoList) 
            {
               delete(info);
            }   
        	// The count is the number of groups loaded and passed to delete, so it is 2 when two
        	// rows share the id.
        	return infoList.size();
            
        }
        
        catch (RetainConfigDataAccessException e)
        {
    	   // This is already the DAO exception type, so it is rethrown as is instead of being
    	   // wrapped a second time by the branch below.
    	   throw e;
        }
        catch(Exception ex){
            throw new RetainConfigDataAccessException(ex);
        }
    }
    
   
    
    /**
     * @param filterByName if this is not null, the query will use it as an
     * SQL like clause on the group id. 
     * @return set of group ids
     * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
     */
    public Set<String> getAllGroupIds( String filterByName ) throws RetainConfigDataAccessException
    {
       try
       {
    	   Set<String> nameSet = new LinkedHashSet<String>();
    	   
    	   // The parameter array is sized 0 or 1 so that its length matches the number of ?
    	   // placeholders the query will contain.
    	   Object[] criteria = new Object[ filterByName != null?1:0 ];
   		   if ( filterByName != null )criteria[0] = filterByName;
   		 
   		   StringBuffer sql = new StringBuffer(256);
   		   sql.append("select g.groupId from GroupBase g");
   		   // The filter is bound unchanged as the like pattern, so callers must include any % or _
   		   // wildcards themselves; 'sales%' matches ids beginning with sales.
   		   if ( filterByName != null) sql.append(" where g.groupId like ? ");
   		   sql.append(" order by g.groupId");
   		 
            List<String> list = (List<String>)getHibernateTemplate().find(sql.toString(), criteria);
            if ( list == null ) return nameSet;
            if ( list.isEmpty() )
            {
               return nameSet;
            }
            // The LinkedHashSet keeps the query's order by groupId while dropping any repeated
            // ids.
            nameSet.addAll( list );
            return nameSet;
       }
       catch ( Exception ex)
   	   {
   		  throw new RetainConfigDataAccessException(ex);
   	   }
    	
    }
    
    
    
   

  
}
