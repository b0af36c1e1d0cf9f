/*
 * Looks up shared Name, Value and UUIDMapping rows by their exact text, returning the first match
 * or null.
 */
package com.dorroren.message.dao;

import com.dorroren.dao.social.Name;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.dao.social.Value;
import com.dorroren.utils.StringUtils;

import org.hibernate.Query;
import org.hibernate.Session;

public class PooledValuesDao {
    final private Session session;

    static private final String QUERY_FIND_PROPERTY_NAME = 
    	"from Name where name =:name";

    static private final String QUERY_FIND_PROPERTY_VALUE = 
    	"from Value where value =:value";
    
    static private final String QUERY_FIND_UUID_MAPPING = 
    	"from UUIDMapping where uuid =:uuid";
    
    public PooledValuesDao(Session session) {
        this.session = session;
    }

    public Name getFirstPropertyName(String propertyName) {
        // setMaxResults(1) keeps uniqueResult from failing when several rows share the same text.
        Query q = session.createQuery(QUERY_FIND_PROPERTY_NAME).setMaxResults(1);
        // The name and value lookups pass their text through enforceLimit with a limit of 200
        // before binding; the uuid lookup binds its input unchanged.
        return (Name) q.setString("name", StringUtils.enforceLimit(propertyName, 200)).uniqueResult();
    }
    
    public Value getFirstPropertyValue(String propertyValue) {
        Query q = session.createQuery( QUERY_FIND_PROPERTY_VALUE).setMaxResults(1);
        return (Value)  q.setString("value", StringUtils.enforceLimit(propertyValue, 200)).uniqueResult();
    }
    
    public UUIDMapping getFirstUUIDMapping(String uuid) {
        Query q = session.createQuery(QUERY_FIND_UUID_MAPPING).setMaxResults(1);
        return (UUIDMapping)  q.setString("uuid", uuid).uniqueResult();
    }
}
