/*
 * Data access for GroupProperty entities, read through the owning group's groupId with the group
 * fetched in the same query. One lookup returns all properties of a group. The other narrows them
 * to a set of property names by building an in clause with one placeholder per name.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.GroupProperty;

import java.util.ArrayList;
import java.util.List;

public class GroupPropertyDaoImpl extends GenericDao<GroupProperty>
{
	@Override
	protected Class<GroupProperty> getDomainClass() 
	{
		return GroupProperty.class;
	}
	
	public List<GroupProperty> getByGroupId( String groupId ) throws RetainConfigDataAccessException 
	{
		try 
		{
			List<GroupProperty> list = 
				 (List<GroupProperty>) getHibernateTemplate().find("Select p from GroupProperty p join fetch " +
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
	 * @param groupId
	 * @param propertyNameArray
	 * @return the matching properties, never null
	 * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
	 */
	public List<GroupProperty> getByGroupIdAndPropertyNames(String groupId, String[] propertyNameArray) throws RetainConfigDataAccessException 
	{
		try 
		{ 
			// One slot holds the group id and one more is added per name; a null array leaves just
			// the id.
			Object[] criteria = new Object[ propertyNameArray!=null?propertyNameArray.length+1:1 ];
		 
		 	criteria[0] = groupId;
		
		 	StringBuffer sb = new StringBuffer("from GroupProperty p join fetch p.group g where g.groupId = ? ");
		 	int i = 1;
		 	// An empty array adds no in clause, so all of the group's properties are returned.
		 	if ( propertyNameArray != null && propertyNameArray.length > 0 )
		 	{
		 		sb.append(" and p.propertyName in ( ");
		 	
			 	for (String name : propertyNameArray)
			 	{
			 		sb.append(" ? ");
				 	criteria[i] = name;
				 	i++;
			 	    // i already counts the next parameter slot, so a comma follows every name but
			 	    // the last: for {"a","b"}, i becomes 2 then 3, and the text reads ( ? , ? ).
			 	    if( i <= propertyNameArray.length)
			 	    {
			 	    	sb.append(",");
			 	    }
			 	}
				 
			 	sb.append(")");
		   }
			List<GroupProperty> infoList = (List<GroupProperty>)getHibernateTemplate().find(sb.toString(), criteria);
            if ( infoList != null ) 
            {
            	return infoList;
            }
            return new ArrayList<GroupProperty>();
            
        }
        catch(Exception ex){
            throw new RetainConfigDataAccessException(ex);
        }
	}

	
}
