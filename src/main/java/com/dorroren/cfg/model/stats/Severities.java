package com.dorroren.cfg.model.stats;

import static com.dorroren.dao.DAOUtils.safeGet;
import static com.dorroren.dao.DAOUtils.safeSet;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Entity class for Severities.
 */
public class Severities implements Serializable {
	private static final long serialVersionUID = 198728963119826757L;
	
	private long severityId;
	private String name = " ";
	/**
	 * Starts empty, and getErrors returns this live set rather than a copy.
	 */
	private Set<Errors> errors = new HashSet<Errors>(0);

	public Severities() {}

	public Severities(String name) {
		this.name = safeSet(name);
	}

	/**
	 * The set is kept by reference, null included.
	 */
	public Severities(String name, Set<Errors> errors) {
		this.name = safeSet(name);
		this.errors = errors;
	}

	/**
	 * Get the severityId.
	 *
	 * @return severityId
	 */
	public long getSeverityId() {
		return severityId;
	}

	/**
	 * Set the severityId to the specified value.
	 *
	 * @param severityId the new severityId
	 */
	public void setSeverityId(long severityId) {
		this.severityId = severityId;
	}

	/**
	 * Get the name.
	 *
	 * @return name
	 */
	public String getName() {
		return safeGet(name);
	}

	/**
	 * Set the name to the specified value.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		// Null and "" are both replaced by "Unknown". A name of only spaces is not empty, so it
		// goes to safeSet.
		if (name == null || (name != null && name.length() == 0)) {
			this.name = "Unknown";
		} else {
			this.name = safeSet(name);
		}
	}

	/**
	 * Get the errors.
	 *
	 * @return errors
	 */
	public Set<Errors> getErrors() {
		return errors;
	}

	/**
	 * Set the errors to the specified value.
	 *
	 * @param errors the new errors
	 */
	public void setErrors(Set<Errors> errors) {
		this.errors = errors;
	}
}
