/*
 * Holds a worker record: an id, a worker ID (limit 96), a friendly name (limit 255), an integer
 * type and a set of options. addOption creates the option set on first use and then sets the
 * option's worker back-reference.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

import java.util.HashSet;
import java.util.Set;

public class WorkerBase {

	private long id;
	/**
	 * Unlike the other model classes, these strings start as null. The getters therefore hand null
	 * to DAOUtils.safeGet until a setter has run.
	 */
	private String workerID;
	private String friendlyName;
	private int type;

	private Set<WorkerOption> options;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getWorkerID() {
		return DAOUtils.safeGet(workerID);
	}

	public void setWorkerID(String workerID) {
		this.workerID = DAOUtils.safeSet(workerID, 96);
	}
	
	public String getFriendlyName() {
		return DAOUtils.safeGet(friendlyName);
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = DAOUtils.safeSet(friendlyName, 255);
	}

	public Set<WorkerOption> getOptions() {
		return options;
	}

	public void setOptions(Set<WorkerOption> options) {
		this.options = options;
	}

	/**
	 * Matches the User add methods: the set is created lazily, the option is inserted, and the
	 * back-link is set last.
	 */
	public void addOption(WorkerOption prop) {
		if (this.getOptions() == null) {
			options = new HashSet<WorkerOption>();
		}
		getOptions().add(prop);
		prop.setWorker(this);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
