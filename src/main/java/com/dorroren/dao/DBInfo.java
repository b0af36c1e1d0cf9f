package com.dorroren.dao;

/**
 * A name/value setting of the message database (t_dbinfo), e.g. DBSchemaVer or DBMigrateVer.
 */
public class DBInfo {

	private long id;
	private String name;
	private String value;

	public DBInfo() {
	}

	/**
	 * Leaves id at 0 and keeps name and value as given, null included, with no cut to a column
	 * length.
	 */
	public DBInfo(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
