/*
 * Data access for GroupUID entities, adding to GenericDao a lookup of a group's GroupUID rows by
 * its groupId.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.GroupUID;

import java.util.List;

public class GroupUIDDaoImpl extends GenericDao<GroupUID>
{
	@Override
	protected Class<GroupUID> getDomainClass() 
	{
		return GroupUID.class;
	}

	public List<GroupUID> getByGroupId( String groupId ) throws RetainConfigDataAccessException 
	{
		try 
		{
			// The join fetch loads each row's group in the same query, so the returned entities
			// carry it already initialized.
			List<GroupUID> list = 
				 (List<GroupUID>) getHibernateTemplate().find("Select p from GroupUID p join fetch " +
                 												 " p.group g where g.groupId = ? ",
                                  						 groupId);
			return list;
        } 
		catch (Exception e) 
		{
			throw new RetainConfigDataAccessException(e);
        }
	}

	

}
