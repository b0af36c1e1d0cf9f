/*
 * Data access for GroupAclRight entities: GenericDao supplies the common operations, and one query
 * lists the right names attached to a group.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.GroupAclRight;

import java.util.List;

public class GroupAclDaoImpl extends GenericDao<GroupAclRight>
{
	@Override
	protected Class<GroupAclRight> getDomainClass() 
	{
		return GroupAclRight.class;
	}
	
	public List<String> getACLRightsFromGroupId( String groupId ) throws RetainConfigDataAccessException 
	{
		try 
		{
			// Projects only e.name, so callers get names rather than entities, and groupId fills
			// the single positional parameter.
			List<String> list = 
				 (List<String>) getHibernateTemplate().find("select e.name from GroupAclRight as e join e.group as g " +
                 												 "where g.groupId = ?",
                                  						 groupId);
			return list;
        } 
		catch (Exception e) 
		{
			throw new RetainConfigDataAccessException(e);
        }
	}

	
}
