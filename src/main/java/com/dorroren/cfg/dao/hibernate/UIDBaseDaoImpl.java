/*
 * Finds a UIDBase entity through the InternalUID that links to it. The lookup goes either directly
 * by internal UID string or through an ApplicationUID that points at an InternalUID. Both queries
 * sort by the entity's created value, newest first, and keep only the first row. When several
 * entities match, the newest is returned, and null is returned when none match.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.UIDBase;
import com.dorroren.cfg.model.enumerator.MessagingSystemTypes;

import java.util.List;

public class UIDBaseDaoImpl extends GenericDao<UIDBase> {

    @Override
	protected Class<UIDBase> getDomainClass() {
		return UIDBase.class;
	}

    public UIDBase getFromApplicationUID(String applicationUID, MessagingSystemTypes type) throws RetainConfigDataAccessException{
    	try {
			// type.name() binds the enum constant's name as text, which is compared with
			// a.applicationType.
			List<UIDBase> list = this.getHibernateTemplate().find("Select e from ApplicationUID a join a.internalUID i join i.entity e where a.applicationUID=? and a.applicationType=? order by e.created desc", new Object[] {applicationUID, type.name()});
	        UIDBase result = list != null && !list.isEmpty() ? list.get(0) : null;
	        return result;
    	} catch(Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
		}
    }    
    
    public UIDBase getFromInternalUID(String internalUID) throws RetainConfigDataAccessException{
    	try {
    		List<UIDBase> list = this.getHibernateTemplate().find("Select e from InternalUID i join i.entity e where i.internalUID=? order by e.created desc", internalUID);
            UIDBase result = list != null && !list.isEmpty() ? list.get(0) : null;
            return result;
    	} catch(Exception ex) {
    		throw new RetainConfigDataAccessException(ex);
		}
    }
}
