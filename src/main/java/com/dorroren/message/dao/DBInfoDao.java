/*
 * Looks up single DBInfo rows by name; the schema version is stored under DBSchemaVer.
 */
package com.dorroren.message.dao;

import com.dorroren.dao.DBInfo;

import org.hibernate.Session;

public class DBInfoDao {
	private final static String GET_PROPERTY_VALUE = "from DBInfo where name = :name";
	private final Session session;

	public DBInfoDao(Session session) {
		this.session = session;
	}

	public DBInfo getPropertyValue(String propertyName) {
		// Capping at one row keeps uniqueResult from throwing on duplicate names; no match returns
		// null.
		DBInfo optimized = (DBInfo) session.createQuery(GET_PROPERTY_VALUE).setString("name", propertyName).setMaxResults(1).uniqueResult();
		return optimized;
	}

	public DBInfo getSchemaVersion() {
		return getPropertyValue("DBSchemaVer");
	}
}
