/*
 * Immutable holder for the JDBC connection settings that generateConfiguration copies into a
 * Hibernate Configuration. The two flags choose which groups of mapped classes are added:
 * legacyTables adds the older email/node mappings and tables3x adds the message/datastore
 * mappings.
 */
package com.dorroren.hibernate;

public class HibernateSFConfiguration {
	
	private final String dbDriver;
	private final String dbUser;
	private final String dbPass;
	private final String dbURL;
	
	/**
	 * Package-visible as well as exposed through getters; both flags may be true at once.
	 */
	final boolean legacyTables;
	final boolean tables3x;
	
	public HibernateSFConfiguration(String dbDriver, String dbUser,
			String dbPass, String dbURL, boolean legacyTables, boolean tables3x) {
		this.dbDriver = dbDriver;
		this.dbUser = dbUser;
		this.dbPass = dbPass;
		this.dbURL = dbURL;
		
		this.legacyTables = legacyTables;
		this.tables3x = tables3x;
	}

	
	/**
	 * Lists all six fields in a fixed order that differs from the constructor's order.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HibernateSFConfiguration [dbDriver=");
		builder.append(dbDriver);
		builder.append(", dbPass=");
		builder.append(dbPass);
		builder.append(", dbURL=");
		builder.append(dbURL);
		builder.append(", dbUser=");
		builder.append(dbUser);
		builder.append(", legacyTables=");
		builder.append(legacyTables);
		builder.append(", tables3x=");
		builder.append(tables3x);
		builder.append("]");
		return builder.toString();
	}


	public String getDbDriver() {
		return dbDriver;
	}


	public String getDbUser() {
		return dbUser;
	}

	public String getDbPass() {
		return dbPass;
	}


	public String getDbURL() {
		return dbURL;
	}


	public boolean isLegacyTables() {
		return legacyTables;
	}


	public boolean isTables3x() {
		return tables3x;
	}

}
