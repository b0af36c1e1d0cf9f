package com.dorroren.datastore.factory;

import com.dorroren.datastore.impl.hib.HibernateDBStore;
import com.dorroren.datastore.interfaces.DBStore;
import com.dorroren.datastore.model.DataStoreConfiguration;

/**
 * Factory for database store creation.
 * 
 * Current implementation is simply based on Hibernate
 * @see HibernateDBStore
 */
public class DBStoreFactory  { 
	
	/**
	 * Builds a new HibernateDBStore on every call, so no two callers share a store instance.
	 */
	public static DBStore newInstance(DataStoreConfiguration config) {
		return new HibernateDBStore(config);
	}

}
