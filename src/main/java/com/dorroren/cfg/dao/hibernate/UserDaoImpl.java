/*
 * Reads and deletes User rows through the inherited HibernateTemplate. Users are matched by their
 * userId string, by last login time, by a list of ids to include or exclude, or by an id prefix.
 * Single-user lookups return the first row or null. The delete methods load the matching rows
 * first, remove each with the inherited delete, and return how many they removed. Query failures
 * are wrapped in RetainConfigDataAccessException, and exceptions already of that type are rethrown
 * unchanged.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.User;

import java.util.List;

public class UserDaoImpl extends GenericDao<User> {
    @Override
	protected Class<User> getDomainClass() {
		return User.class;
	}

    public User getByNaturalId(String userId) throws RetainConfigDataAccessException{
    	try {
    		List<User> list = this.getHibernateTemplate().find("from User u where userId=?", new Object[] { userId });
            if (list == null || list.isEmpty())
            	return null;
            return list.get(0);
    	} catch(Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
		}
    }
    
    public List<User> getExpiredUsers(long compareTime) throws RetainConfigDataAccessException{
    	try {
    		// Only users with canExpire equal to 0 are matched. The time test is inclusive, so a
    		// compareTime of 1000 matches a lastLoginTime of 1000.
    		List<User> list = this.getHibernateTemplate().find("from User u where u.canExpire = ? and u.lastLoginTime <= ? ", new Object [] {0, compareTime });
            return list;
    	} catch(Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
		}
    }
    
    /**
     * Deletes the expired users.
     * @param compareTime
     * @return number of deleted users
     * @throws RetainConfigDataAccessException
     */
    public int deleteExpiredUsers(long compareTime) throws RetainConfigDataAccessException{
    	try {
    		List<User> userList = getExpiredUsers(compareTime);
        	// An empty list skips the loop, and size() then returns 0.
        	if (userList == null)
        		return 0;
        	for (User user : userList) {
        		delete(user);
        	}
        	return userList.size();
    	} catch(RetainConfigDataAccessException ex) {
    		throw ex;
    	} catch(Exception ex) { 	
    		throw new RetainConfigDataAccessException(ex);
		}
    }
    
    /**
     * Returns 1 when a user with this userId was found and deleted, otherwise 0.
     */
    public int deleteByNaturalId(String userId) throws RetainConfigDataAccessException{
    	try {
    		User user = getByNaturalId(userId);
        	if (user == null)
        		return 0;
        	delete(user);
        	return 1;
    	} catch(RetainConfigDataAccessException ex) {
    		throw ex;
    	} catch(Exception ex) { 	
    		throw new RetainConfigDataAccessException(ex);
		}
    }
    

    /**
     *  Get users from db which are in or not in the list depending on the exclude flag
     * @param users     list of users
     * @param exclude   if true get users not in list
     * @exception RetainConfigDataAccessException
     * @deprecated - use getAll and collect users from enumerator
     */
    @Deprecated
    public List<User> getUsers (List<String> users, boolean exclude) throws RetainConfigDataAccessException{
    	try {
        	// A null or empty list returns every user, whatever the value of exclude.
        	if ((users == null) || (users.isEmpty()))
        		return this.getAll();
        	
        	Object [] criteria = new Object [users.size()];
    		StringBuffer sb = new StringBuffer(256);
    		sb.append("from User u ");
    		sb.append(" where userId ");
    		if (exclude)
    			sb.append("not in ");
    		else
    			sb.append("in ");
    		sb.append("(");
    		// Placeholders are separated by commas with none after the last, so ["a","b"] with
    		// exclude true builds "where userId not in (?,?)".
    		int i = 0;
    		for (String user: users){
    			criteria[i] = user;
    			sb.append("?");
    			if(++i < users.size())
    				sb.append(",");
    		}
    		sb.append(")");
    		List<User> list = this.getHibernateTemplate().find(sb.toString(), criteria);
            return list;
    	} catch(Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
		}
    }


    public List<User> getByIdFilter(String userIdStartsWith) throws RetainConfigDataAccessException {
    	try {
    		// With no prefix the array is empty, which matches the query built below without any
    		// placeholder.
    		Object [] criteria = new Object [(userIdStartsWith != null ? 1: 0)];    	
    		// The prefix gets a trailing %, so "jo" matches user ids beginning with "jo".
    		if (userIdStartsWith != null)
            	criteria[0] = userIdStartsWith+"%";
    		
    		StringBuffer sql = new StringBuffer(256);
            sql.append("from User as u ");
            if (userIdStartsWith != null) {
            	sql.append(" where u.userId LIKE ? ");
            }
            // Results are sorted by userId whether or not a prefix was given.
            sql.append(" order by u.userId");
            
            List<User> list = this.getHibernateTemplate().find(sql.toString(), criteria);
            return list;
        } catch (Exception ex) {
        	throw new RetainConfigDataAccessException(ex);
        }
    }
}
