/*
 * Applies the same Unicode column mappings on top of the SQL Server 2005 dialect: VARCHAR up to
 * 255 becomes nvarchar(length) and CLOB becomes nvarchar(max).
 */
package com.dorroren.hibernate;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2005Dialect;

public class UnicodeSQLServerDialect2 extends SQLServer2005Dialect {

  public UnicodeSQLServerDialect2() {
    super();
    registerColumnType(Types.VARCHAR, 255, "nvarchar($l)");
    registerColumnType(Types.CHAR, "nchar(1)");
    registerColumnType(Types.CLOB, "nvarchar(max)");
    registerColumnType(Types.BIGINT, "bigint");
    registerColumnType(Types.BIT, "bit");
  }

}
