/*
 * MySQL InnoDB dialect whose created tables use utf8 with the case-sensitive utf8_bin collation.
 */
package com.dorroren.hibernate;

import org.hibernate.dialect.MySQL5InnoDBDialect;

/*
*  Case-sensitive (binary) collation variant
 */

public class ExtendedMySQLDialectM extends MySQL5InnoDBDialect {
	public String getTableTypeString() {		
		return " ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE 'utf8_bin'";
	}
}
