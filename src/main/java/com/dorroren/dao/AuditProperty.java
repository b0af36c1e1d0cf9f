package com.dorroren.dao;

/**
 * An extra name/value of an audit record; dt repeats the record's time so old properties can be purged alone.
 */
public class AuditProperty {

	private long id;
	private Audit audit;
	/**
	 * A copy of audit's dt that nothing here keeps in step, so set it together with audit.
	 */
	private long dt;
	private String name;
	private String value;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Audit getAudit() {
		return audit;
	}

	public void setAudit(Audit audit) {
		this.audit = audit;
	}

	public long getDt() {
		return dt;
	}

	public void setDt(long dt) {
		this.dt = dt;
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
