/*
 * Data access for GroupMember rows, which link a userID to a group. Members are found either
 * through the joined group's groupId or by the member's own userID. deleteByUserId removes every
 * membership of a user by loading them with getByUserID and deleting each one.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.GroupMember;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GroupMemberDaoImpl extends GenericDao<GroupMember>
{
	@Override
	protected Class<GroupMember> getDomainClass() 
	{
		return GroupMember.class;
	}
	
	
	
    /**
     * 
     * @param groupId
     * @return the members of the group
     * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
     */
    
    public List<GroupMember> getByGroupId( String groupId ) throws RetainConfigDataAccessException 
	{
		try 
		{
			// Filters on the group's groupId through the join but selects only p, so each element
			// is a GroupMember.
			List<GroupMember> list = 
				 (List<GroupMember>) getHibernateTemplate().find("Select p from GroupMember p join " +
                 												 " p.group g where g.groupId = ? ",
                                  						 groupId);
			return list;
        } 
		catch (Exception e) 
		{
			throw new RetainConfigDataAccessException(e);
        }
	}

    /**
     * 
     * @param userID
     * @return the ids of the groups the user is a member of
     * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
     */
    public Set<String> getAllGroupsForUser(String userID) throws RetainConfigDataAccessException 
	{
		try 
		{
			// A set is used so that a user listed more than once in the same group yields that
			// group id only once; insertion order follows the query results.
			Set<String> result = new LinkedHashSet<String>();
			List<String> list = 
				 (List<String>) getHibernateTemplate().find("Select g.groupId from GroupMember p join " +
                 												 "p.group g where p.userID= ? ",
                                  						 userID);
			if ( list!= null ) 
			{
				result.addAll( list ); 
			}
			return result;
        } 
		catch (Exception e) 
		{
			throw new RetainConfigDataAccessException(e);
        }
	}

    /**
     * 
     * @param userID
     * @return the memberships of the user
     * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
     */
    public List<GroupMember> getByUserID(String userID) throws RetainConfigDataAccessException 
	{
		try 
		{
			List<GroupMember> list = 
				 (List<GroupMember>) getHibernateTemplate().find("Select p from GroupMember p where p.userID= ? ", userID);
			return list;
        } 
		catch (Exception e) 
		{
			throw new RetainConfigDataAccessException(e);
        }
	}
    
    public void deleteByUserId(String userId) throws RetainConfigDataAccessException
    {
    	try
		{
			List<GroupMember> list = getByUserID(userId);
			// A null list means there is nothing to delete, and the method returns without error.
			if(list != null)
			{
				for(GroupMember groupMember : list)
				{
					delete(groupMember);
				}
			}
		} 
		catch (Exception e) 
		{
			// Any failure, including the DAO exception from getByUserID or delete, is wrapped here
			// in a new RetainConfigDataAccessException.
			throw new RetainConfigDataAccessException(e);
		}
   }
}
