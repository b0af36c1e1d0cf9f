/*
 * Pairs one SQL command text with a database version number, and orders such commands by ascending
 * version; DBSSQL sorts its command lists in place with DBCOMMAND_SORT.
 */
package com.dorroren.cfg;

import java.util.Comparator;

public class DBCommand {

	private final int dbVersion;
	private final String command;
	
	public DBCommand(int dbVersion, String command) {
		this.dbVersion = dbVersion;
		this.command = command;
	}

	public int getDbVersion() {
		return dbVersion;
	}

	public String getCommand() {
		return command;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DBCommand [command=");
		builder.append(command);
		builder.append(", dbVersion=");
		builder.append(dbVersion);
		builder.append("]");
		return builder.toString();
	}
	
	public static class DBCommandSorter implements Comparator<DBCommand> {

		@Override
		public int compare(DBCommand o1, DBCommand o2) {
			// Equal versions give 0, so the stable Collections.sort keeps commands of one version
			// in their listed order; for example versions 3 and 5 give -1.
			if ( o1.getDbVersion() < o2.getDbVersion() ) {
				return -1;
			} else if ( o1.getDbVersion() > o2.getDbVersion() ) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
	public static final Comparator<DBCommand> DBCOMMAND_SORT = new DBCommandSorter();

}
