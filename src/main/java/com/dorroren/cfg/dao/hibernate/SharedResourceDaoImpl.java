package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.SharedResource;
import com.dorroren.cfg.model.User;
import com.dorroren.cfg.model.UserSql;
import com.dorroren.utils.StringUtils;

import java.util.List;

/**
 * DAO for SharedResource rows. Every lookup and delete wraps any failure in
 * RetainConfigDataAccessException.
 */
public class SharedResourceDaoImpl extends GenericDao<SharedResource> {
    @Override
	protected Class<SharedResource> getDomainClass() {
		return SharedResource.class;
	}

    public List<SharedResource> getAllByShareeAndType(String shareeUserName, int resourceType) throws RetainConfigDataAccessException{
    	try {
    		// Parameters bind in array order, so the sharee name goes first and the resource type
    		// second.
    		List<SharedResource> infoList = this.getHibernateTemplate().find("select r from SharedResource r where r.shareeID=? and r.resourceType=?", new Object[] {shareeUserName, resourceType });
            return infoList;
    	} catch(Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
		}
    }    
    
    public List<SharedResource> getAllByOwner(String owner) throws RetainConfigDataAccessException{
    	try {
    		List<SharedResource> infoList = this.getHibernateTemplate().find("select r from SharedResource r where r.resourceOwner=?", owner);
            return infoList;
    	} catch(Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
		}
    }    
    
    public List<SharedResource> getSharedResourceByOwnerAndOID(String owner, String oid) throws RetainConfigDataAccessException{
    	try {
    		List<SharedResource> infoList = this.getHibernateTemplate().find("select r from SharedResource r where r.resourceOwner=? and r.resourceOID=?", new Object[] {owner, oid});
            return infoList;
    	} catch(Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
		}
    }
    
    /**
     * Returns the first matching shared resource, or null if none matches.
     */
    public SharedResource getSharedResourceByOwnerAndOIDAndSharee(String owner, String oid, String sharee) throws RetainConfigDataAccessException{
    	try {
    		List<SharedResource> infoList = this.getHibernateTemplate().find("select r from SharedResource r where r.resourceOwner=? and r.resourceOID=? and r.shareeID =?", new Object[] {owner, oid, sharee});
            // If more than one row matches, only the first is returned. The query sets no order,
            // so which row that is is not fixed.
            if (infoList == null || infoList.isEmpty())
            	return null;
            return infoList.get(0);
    	} catch(Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
		}
    }    

	/**
	 * Use the resource owner and Resource OID to get the associated query.
	 * <br>Resource Owner is internal userid, resource oid is the queryname.
	 * <br>NOTE: If table is corrupt this will not work properly, so check return, and whether more objects returned. 
	 * I.E. more than one object can be return, should only return 1 if query still exists for resource owner.
	 */
    public List<UserSql> getQueryObjectFromSharedResource(SharedResource sr) throws RetainConfigDataAccessException {
		UserSqlDaoImpl dao = DbManagerSpringImpl.getInstance().getUserSqlDao();
		UserDaoImpl userDao = DbManagerSpringImpl.getInstance().getUserDao();
		try {
			// resourceOwner holds the owner's internal db id as text. A non-numeric value becomes
			// -1, and only ids above zero are looked up, so 0, negative or unparsable owners
			// return null.
			long id = StringUtils.stringToLong(sr.getResourceOwner(),-1);
			User u = null;
			if(id > 0)
				u = userDao.get(id,false);
			// Returns null rather than an empty list when the owner cannot be resolved, so callers
			// must handle both.
			if(u == null)
				return null;
			// The lookup uses the owner's userId, not the db id, and the resource OID as the query
			// name.
			List<UserSql> us = dao.getByUserIdAndQueryName(u.getUserId(), sr.getResourceOID());
			return us;
		} catch(Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
		} 
	}
    
    
    
    /**
     * resourceOwner is compared as a string, which is why the delete methods pass the long id as
     * ownerUserDBID+"". For example, 42 becomes "42".
     */
    private static final String DELETE_ALL_QUERIES_THAT_ARE_OWNED_BY_USER = "delete SharedResource c where c.resourceOwner = ?";
	private static final String DELETE_ALL_QUERIES_THAT_ARE_OWNED_BY_USER_AND_ONLY_THIS_QUERY_NAME = "delete SharedResource c where c.resourceOwner = ? and c.resourceOID=?";
	private static final String DELETE_ALL_QUERY_LINKS_THAT_ARE_SHARED = "delete SharedResource c where c.shareeID = ?";
	/**
	 * Removes rows where the user is either the sharee or the owner. The sharee placeholder comes
	 * first.
	 */
	private static final String DELETE_ALL_QUERIES_SHARED_BY_AND_TO_USER = "delete SharedResource c where c.shareeID = ? or c.resourceOwner=?";

    /**
     *  Delete all the queries owned by the user
     *
     * @param ownerUserDBID   user id internal db used
     * @return                number of deleted rows
     * @exception RetainConfigDataAccessException
     */
    public int deleteAllQueriesThatAreOwnedBy(long ownerUserDBID) throws RetainConfigDataAccessException {
        try {
        	// A bulk delete runs straight in the database, so SharedResource objects already
        	// loaded in the session are not removed.
        	return this.getHibernateTemplate().bulkUpdate(DELETE_ALL_QUERIES_THAT_ARE_OWNED_BY_USER, ownerUserDBID+"");
        } catch (Exception ex) {
        	throw new RetainConfigDataAccessException(ex);
        }
    }
    
    /**
     *  Deletes all queries with the same queryname and owner
     *
     * @param ownerUserDBID   user id internal db used
     * @return                number of deleted rows
     * @exception RetainConfigDataAccessException
     */
    public int deleteAllQueriesThatAreOwnedBy(long ownerUserDBID, String queryName) throws RetainConfigDataAccessException {
        try {
        	return this.getHibernateTemplate().bulkUpdate(DELETE_ALL_QUERIES_THAT_ARE_OWNED_BY_USER_AND_ONLY_THIS_QUERY_NAME, new Object[] { ownerUserDBID+"", queryName });
        } catch (Exception ex) {
        	throw new RetainConfigDataAccessException(ex);
        }
    }
    
    /**
     *  Delete all the queries shared to the sharee  (DOES NOT DELETE THE QUERIES THEMSELVES)
     *
     * @param shareeID          The userName of the sharee
     * @exception RetainConfigDataAccessException
     */
    public int deleteAllQueryShareLinks(String shareeID) throws RetainConfigDataAccessException {
        try {
        	return this.getHibernateTemplate().bulkUpdate(DELETE_ALL_QUERY_LINKS_THAT_ARE_SHARED, shareeID);
        } catch (Exception ex) {
        	throw new RetainConfigDataAccessException(ex);
        }
    }
    

    /**
     *   Deletes all share links owned by the owner or shared to the sharee. DOES NOT DELETE QUERIES THEMSELVES.
     *
     * @param ownerUserDBID     db user id - not username, but the one in DB 
     * @param shareeID          user name of the sharee
     * @exception RetainConfigDataAccessException
     */
    public int deleteAllQueriesOwnedAndShared(long ownerUserDBID, String shareeID) throws RetainConfigDataAccessException {
        try {
        	// Array order must follow the placeholders: shareeID first, then the owner id as a
        	// string.
        	return this.getHibernateTemplate().bulkUpdate(DELETE_ALL_QUERIES_SHARED_BY_AND_TO_USER, new Object[] {shareeID, ownerUserDBID+""});
        } catch (Exception ex) {
        	throw new RetainConfigDataAccessException(ex);
        }
    }
    
   
}
