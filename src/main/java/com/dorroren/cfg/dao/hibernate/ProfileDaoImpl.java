/*
 * Queries Profile rows by profile ID and type, where the type arrives as an int but is bound to
 * the query as its decimal string. Lookups return either full rows or just profile IDs collected
 * into sets, and isItemStoreFlagAdvanced tests for one specific filter row.
 * deleteByProfileIdAndType loads matches through getByProfileIdAndType and deletes each one.
 * Errors are wrapped in RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.Profile;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ProfileDaoImpl extends GenericDao<Profile> {

	@Override
	protected Class<Profile> getDomainClass() {
		return Profile.class;
	}
	@Override
	public List<Profile> getAll() throws RetainConfigDataAccessException{
		try {
			// Sorted by orderNbr rather than the inherited default.
			List<Profile> list = getHibernateTemplate().find("from Profile p order by p.orderNbr");
			return list;
		} catch (Exception ex) {
           throw new RetainConfigDataAccessException(ex);
		}
	}
	
  	public List<Profile> getByProfileIdAndType(String profileId, int type)
  		throws RetainConfigDataAccessException{
  		try {
			Object[] criteria = new Object[2];
			criteria[0] = profileId;
			// The type is bound as a string, so 3 becomes "3"; every method here binds the type
			// this way.
			criteria[1] = ("" + type);
			
			List<Profile> list = getHibernateTemplate()
					.find("from Profile p where profileId = ? and type = ? ", criteria);
			
			return list;
		} catch (Exception ex) {
           throw new RetainConfigDataAccessException(ex);
		}
  	}
  	
  	public Set<String> getByProfileTypeAndIdFilter(String profileIdStartsWith, int type) 
  		throws RetainConfigDataAccessException{
  		try {
  			// A LinkedHashSet keeps the sorted query order while dropping duplicate IDs.
  			Set<String> result = new LinkedHashSet<String>();
			
  			// The type always takes the first ?, and a prefix adds a second one.
  			Object[] criteria = new Object[profileIdStartsWith != null ? 2:1];
  			criteria[0] = "" + type;
  			if (profileIdStartsWith != null) {
  				// Lowercasing both the prefix and the column makes the match case-insensitive, and
  				// the trailing % turns it into a starts-with test: "Ab" becomes "ab%".
  				criteria[1] = (profileIdStartsWith.toLowerCase() + "%");
  			}
  			StringBuffer sql = new StringBuffer(256);
  			sql.append("select p.profileId from Profile p where p.type=? ");
  			if (profileIdStartsWith != null) {
	  			sql.append(" and lower(p.profileId) LIKE ? ");
  			}
  			sql.append(" order by p.profileId");

			List<String> list = getHibernateTemplate().find(sql.toString() , criteria);
		
			if (list == null || list.isEmpty()) {
				return result;
			}
			result.addAll(list);
			
			return result;
		} catch (Exception ex) {
           throw new RetainConfigDataAccessException(ex);
		}
  	}
  	
  	public boolean isItemStoreFlagAdvanced(String profileId, int profileType) throws RetainConfigDataAccessException{
  		try {
			// The method answers true when at least one row for the profile has filter category
			// itemstoreflag, operator advance and phrase "true".
			Object[] criteria = new Object[5];
			criteria[0] = profileId;
			criteria[1] = (profileType + "");
			criteria[2] = "itemstoreflag";
			criteria[3] = "advance";
			criteria[4] = "true";
				  
			List<Profile> list = 
				getHibernateTemplate().find("from Profile p where profileId = ? and type=? and f_Category=? and f_Operator=? and f_Phrase=? ", criteria);
					
			if (list == null || list.isEmpty()) {
				return false;
			}
			return true;
		} catch (Exception ex) {
           throw new RetainConfigDataAccessException(ex);
		}
  	}
  	
  	public Set<String> getAllProfilesByType(int profileType)
    		throws RetainConfigDataAccessException{
  		try {
			// A HashSet does not keep the profileId order the query asks for.
			Set<String> nameSet = new HashSet<String>();
			
			Object[] criteria = new Object[1];
			criteria[0] = ("" + profileType);
			
			StringBuffer sql = new StringBuffer("from Profile as p where p.type = ? order by p.profileId");
			
			List<Profile> list = getHibernateTemplate().find(sql.toString(), criteria);
			
			if (list == null || list.isEmpty()) {
				return nameSet;
			}

			for (Profile info : list) {
				nameSet.add(info.getProfileId());
			}
			return nameSet;
		} catch (Exception ex) {
	       throw new RetainConfigDataAccessException(ex);
		}
    	}

    	public int deleteByProfileIdAndType(String profileId, int profileType)
    		throws RetainConfigDataAccessException
    	{
    		try {
			List<Profile> infoList = getByProfileIdAndType(profileId, profileType);

			if (infoList == null || infoList.isEmpty()) {
				return 0;
			}
			for (Profile info : infoList) {
				delete((Profile) info);
			}
			// The count is of rows loaded before deletion.
			return infoList.size();

		} catch (RetainConfigDataAccessException ex) {
			// Rethrown unchanged, so errors already raised as RetainConfigDataAccessException are
			// not wrapped twice.
			throw ex;
		} catch (Exception ex) {
	           throw new RetainConfigDataAccessException(ex);
		}
    	}
}
