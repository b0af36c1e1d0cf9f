/*
 * Joins one JobRuns to one Errors with an occurrence count. JobRuns keeps a set of these entries,
 * and jobRun refers back to a run from the other side.
 */
package com.dorroren.cfg.model.stats;

import java.io.Serializable;

/**
 * How often an error occurred in a job run.
 */
public class JobRunErrors implements Serializable {
	private static final long serialVersionUID = 6193722641095407716L;

	private long jobRunErrorId;
	private JobRuns jobRun;
	private Errors error;
	/**
	 * A plain int starting at 0; nothing here increments it, so callers set the total themselves.
	 */
	private int occurrences;

	public JobRunErrors() {}

	public long getJobRunErrorId() {
		return jobRunErrorId;
	}

	public void setJobRunErrorId(long jobRunErrorId) {
		this.jobRunErrorId = jobRunErrorId;
	}

	public JobRuns getJobRun() {
		return jobRun;
	}

	public void setJobRun(JobRuns jobRun) {
		this.jobRun = jobRun;
	}

	public Errors getError() {
		return error;
	}

	public void setError(Errors error) {
		this.error = error;
	}

	public int getOccurrences() {
		return occurrences;
	}

	public void setOccurrences(int occurrences) {
		this.occurrences = occurrences;
	}
}
