/*
 * Oracle-specific naming: the audit entity maps to the table t_audit, whether it arrives as the
 * class name or as an explicit table name "audit" in any case, and any property named exactly
 * "date" maps to the column f_date. Every other name falls through to Hibernate's default
 * strategy.
 */
package com.dorroren.hibernate;

import com.dorroren.dao.Audit;

import org.hibernate.cfg.DefaultNamingStrategy;

/**
 * Naming strategy for Oracle: maps the audit table to "t_audit" and the
 * "date" property to the "f_date" column.
 */
public class OracleNamingStrategy extends DefaultNamingStrategy {

	private static final String DATE_COLUMN_NAME = "f_date";

	private static final long serialVersionUID = 7970743555930295930L;
	
	private static final String AUDIT_TABLE_CLASS = Audit.class.getName();
	private static final String AUDIT_TABLE_NAME = "t_audit";

	@Override
	public String classToTableName(String className) {
		if (className.equals(AUDIT_TABLE_CLASS)) {
			return AUDIT_TABLE_NAME;
		}
		return super.classToTableName(className) ;
	}

	@Override
	public String tableName(String tableName) {
		if (tableName.equalsIgnoreCase("audit")) {
			return AUDIT_TABLE_NAME;
		}
		return super.tableName(tableName) ;
	}

	@Override
	public String columnName(String columnName) {
		return super.columnName(columnName);
	}

	@Override
	public String propertyToColumnName(String propertyName) {
		// The match is case-sensitive, so a property named "Date" keeps its default column name.
		if ("date".equals(propertyName)) {
			return DATE_COLUMN_NAME;
		}
		return super.propertyToColumnName(propertyName);
	}

}
