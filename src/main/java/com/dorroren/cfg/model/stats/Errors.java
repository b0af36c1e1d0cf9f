/*
 * Names a kind of error and attaches a Severities value to it. The name is stored through DAOUtils
 * as a blank when empty and cut to 255 characters, and JobRunErrors counts occurrences of these
 * per run.
 */
package com.dorroren.cfg.model.stats;

import static com.dorroren.dao.DAOUtils.safeGet;
import static com.dorroren.dao.DAOUtils.safeSet;

import java.io.Serializable;

/**
 * A kind of error counted in job and mailbox run statistics, with its severity.
 */
public class Errors implements Serializable {
	private static final long serialVersionUID = -3385473418813260512L;

	private long errorId;
	private String name = " ";
	/**
	 * Has no default, so severity stays null until setSeverity is called.
	 */
	private Severities severity;

	public Errors() {}

	public long getErrorId() {
		return errorId;
	}

	public void setErrorId(long errorId) {
		this.errorId = errorId;
	}

	public String getName() {
		return safeGet(name);
	}

	public void setName(String name) {
		this.name = safeSet(name, 255);
	}

	public Severities getSeverity() {
		return severity;
	}

	public void setSeverity(Severities severity) {
		this.severity = severity;
	}
}
