package com.dorroren.hibernate;

import org.hibernate.dialect.MySQL5InnoDBDialect;

/*
 MySQL InnoDB dialect with utf8 charset and utf8_general_ci collation for created tables.
 */

public class ExtendedMySQLDialect extends MySQL5InnoDBDialect {
	/**
	 * Hibernate appends this string to each CREATE TABLE it generates.
	 */
	public String getTableTypeString() {		
		// The leading space separates these options from the column list.
		return " ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE 'utf8_general_ci'";
	}
}
