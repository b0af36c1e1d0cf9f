/*
 * Makes Hibernate's SQL Server dialect create Unicode column types: nvarchar for strings up to 255
 * characters, plus nchar(1) and nvarchar(max).
 */
package com.dorroren.hibernate;

import java.sql.Types;

import org.hibernate.dialect.SQLServerDialect;

public class UnicodeSQLServerDialect extends SQLServerDialect {

	public UnicodeSQLServerDialect() {
		super();
		registerColumnType(Types.VARCHAR, 255, "nvarchar($l)");
		registerColumnType(Types.CHAR, "nchar(1)");
		registerColumnType(Types.CLOB, "nvarchar(max)");
		registerColumnType(Types.BIGINT, "bigint");
		registerColumnType(Types.BIT, "bit");
	}
	
}
