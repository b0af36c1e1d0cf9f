/*
 * Loads the UserAclRight rows of the user whose userId matches, joined through p.user. When an
 * array of right names is given, the query is narrowed with an IN clause that has one placeholder
 * per name.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.UserAclRight;

import java.util.List;

public class UserACLDaoImpl extends GenericDao<UserAclRight> {
    @Override
	protected Class<UserAclRight> getDomainClass() {
		return UserAclRight.class;
	}

    
    /**
	 * Returns the ACL rights of the user, limited to the given right names when an array is given.
	 */
    public List<UserAclRight> getSpecificAclRightsByUserId(String userId, String[] aclRightsArray) throws RetainConfigDataAccessException{
    	try {
    		
    		// There is one slot for userId plus one per right name, so ["a","b"] gives 3 slots.
    		Object [] criteria = new Object [(aclRightsArray != null ? aclRightsArray.length + 1: 1)];
    		criteria[0]= userId;
    		StringBuffer sb = new StringBuffer("select p from UserAclRight as p join p.user as u where u.userId = ? ");
    		int i = 0;
    		if (aclRightsArray != null){
    			sb.append(" and p.name in ( ");
    			for (String name: aclRightsArray){
    				sb.append(" ? ");
    				criteria[i+1] = name;
    				// i counts the names appended so far, so a comma follows every placeholder
    				// except the last. ["a","b"] builds "in (  ? , ? )".
    				if(++i < aclRightsArray.length)
    					sb.append(",");
    			}
    			sb.append(")");
    		}
    		List<UserAclRight> infoList = this.getHibernateTemplate().find(sb.toString(), criteria);
            return infoList;
    	} catch(Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
		}
    } 
}
