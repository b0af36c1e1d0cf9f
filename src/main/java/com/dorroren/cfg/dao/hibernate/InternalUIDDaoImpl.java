/*
 * Looks up InternalUID records with HQL run through the inherited Hibernate template. A record can
 * be found by an external application identifier and system type, by its internal identifier, or
 * through the owning entity it shares with a given internal identifier. Single-result lookups
 * order rows by the entity's creation time, newest first, and take the first row. Any failure,
 * including a NullPointerException from a null argument inside a try, is rethrown as
 * RetainConfigDataAccessException. That exception is unchecked, since two methods throw it without
 * declaring it.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.InternalUID;
import com.dorroren.cfg.model.enumerator.AddressBookSystemTypes;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class InternalUIDDaoImpl extends GenericDao<InternalUID> 
{
    @Override
    protected Class<InternalUID> getDomainClass() 
    {
        return InternalUID.class;
    }

    public InternalUID getFromApplicationUID(String applicationUID,AddressBookSystemTypes type) 
    throws RetainConfigDataAccessException
    {
        InternalUID result = null;
        List<InternalUID> list = getAllFromApplicationUID(applicationUID,type);
    
        // Example: matches whose entities were created at times t1 < t2 yield the t2 record, and
        // no match yields null.
        result = list!=null && !list.isEmpty() ? list.get(0) : null;
        
        return result;
    }
    @SuppressWarnings("unchecked")
    public List<InternalUID> getAllFromApplicationUID(String applicationUID,AddressBookSystemTypes type) 
    throws RetainConfigDataAccessException
    {
        try 
        {
            // The type is bound by its enum name, so a null type fails here and is wrapped below.
            List<InternalUID> list = (List<InternalUID>)getHibernateTemplate().find("Select i from ApplicationUID a join a.internalUID i join i.entity e where a.applicationUID=? and a.applicationType=? order by e.created desc",new Object[]{applicationUID,type.name()});
        
            return list;
        } 
        catch (Exception ex) 
        {
            throw new RetainConfigDataAccessException(ex);
        }
    }
    @SuppressWarnings("unchecked")
    public InternalUID getFromInternalUID(String internalUID) throws RetainConfigDataAccessException
    {
        try 
        {
            // The left join on applicationUIDs can repeat the same InternalUID once per
            // application identifier, but the first row is still the newest. The inner join on
            // entity drops records that have no entity.
            List<InternalUID> list = (List<InternalUID>)getHibernateTemplate().find("Select i from InternalUID i join  i.entity e left join  i.applicationUIDs a where i.internalUID=? order by e.created desc",internalUID);
            InternalUID result = list!=null && !list.isEmpty() ? list.get(0) : null;
        
            return result;
        } 
        catch (Exception ex) 
        {
            throw new RetainConfigDataAccessException(ex);
        }
    }
    
    @SuppressWarnings("unchecked")
    public Set<InternalUID> getAssociatedInternalUIDs(String internalUID) 
    {
        Set<InternalUID> result = null;
        try 
        {
            List<InternalUID> list = (List<InternalUID>)getHibernateTemplate().find("from InternalUID ii where ii.entity.id in (Select i.entity.id from InternalUID i where i.internalUID=?)",internalUID);
        
            if (list!=null && !list.isEmpty())
            {
                // The result is never null: a set of every record sharing the entity, or an empty
                // set when nothing matches.
                result = new HashSet<InternalUID>(list);
            }
            else
            {
                result = new HashSet<InternalUID>();
            }
            
        } 
        catch (Exception ex) 
        {
            throw new RetainConfigDataAccessException(ex);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public Set<InternalUID> getAssociatedInternalUIDsAndChildren(String internalUID) 
    {
        Set<InternalUID> result = null;
        try 
        {
            //We need to do a distinct so we don't get duplicate rows when fetching the children.
            List<InternalUID> list = (List<InternalUID>)getHibernateTemplate().find("Select distinct ii from InternalUID ii left join fetch ii.applicationUIDs children where ii.entity.id in (Select i.entity.id from InternalUID i where i.internalUID=?) order by ii.id",internalUID);
        
            if (list!=null && !list.isEmpty())
            {
                // The LinkedHashSet keeps the query's id order. distinct with the fetch join
                // returns each record once, with its application identifiers already loaded.
                result = new LinkedHashSet<InternalUID>(list);
            }
            else
            {
                result = new HashSet<InternalUID>();
            }
            
        } 
        catch (Exception ex) 
        {
            throw new RetainConfigDataAccessException(ex);
        }
        return result;
    }
    
}
