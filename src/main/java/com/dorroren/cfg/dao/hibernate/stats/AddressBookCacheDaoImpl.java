/*
 * Looks up cached address-book entries by uid through a Hibernate criteria query, returning the
 * first match or null.
 */
package com.dorroren.cfg.dao.hibernate.stats;

import com.dorroren.cfg.dao.hibernate.GenericDao;
import com.dorroren.cfg.model.stats.AddressBookCache;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class AddressBookCacheDaoImpl extends GenericDao<AddressBookCache>
{	
	@SuppressWarnings("unchecked")
	public AddressBookCache getCachedAddress(String uid)
	{
		DetachedCriteria query = DetachedCriteria.forClass(AddressBookCache.class)
														.add(Restrictions.eq("uid", uid));
		
		// Fetches at most one row (first result 0, max 1), and no order is set, so if several
		// entries share a uid it is unspecified which one comes back.
		List<AddressBookCache> abcache = this.getHibernateTemplate().findByCriteria(query,0,1);
		
		// An empty result gives null, so callers must check for null.
		if(abcache.size() > 0)
		{
			return abcache.get(0);
		}
		else
		{
			return null;
		}
	}

	
	@Override
	protected Class<AddressBookCache> getDomainClass() {
		return AddressBookCache.class;
	}
}
