/*
 * Ties a start and end time to one JobsCache entry and owns three sets of child records: error
 * counts, increments and mailbox runs. The sets start empty rather than null, so callers can add
 * to or iterate them on a new run without a null check. JobRunErrors and JobRunIncrements each
 * point back to a JobRuns.
 */
package com.dorroren.cfg.model.stats;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * One run of a job (endTime 0 while it runs), with its errors, increments and mailbox runs.
 */
public class JobRuns implements Serializable {
	private static final long serialVersionUID = -7321598810293845157L;

	private long jobRunId;
	private JobsCache jobCache;
	private long startTime;
	private long endTime;
	/**
	 * An initial capacity of 0 keeps an unused empty set small; the set grows on its first add.
	 */
	private Set<JobRunErrors> jobRunErrors = new HashSet<JobRunErrors>(0);
	private Set<JobRunIncrements> jobRunIncrements = new HashSet<JobRunIncrements>(0);
	private Set<MailboxRuns> mailboxRuns = new HashSet<MailboxRuns>(0);

	public JobRuns() {}

	public long getJobRunId() {
		return jobRunId;
	}

	public void setJobRunId(long jobRunId) {
		this.jobRunId = jobRunId;
	}

	public JobsCache getJobCache() {
		return jobCache;
	}

	public void setJobCache(JobsCache jobCache) {
		this.jobCache = jobCache;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public Set<JobRunErrors> getJobRunErrors() {
		return jobRunErrors;
	}

	/**
	 * Replaces the set by reference and drops the old one; passing null here makes getJobRunErrors
	 * return null.
	 */
	public void setJobRunErrors(Set<JobRunErrors> jobRunErrors) {
		this.jobRunErrors = jobRunErrors;
	}

	public Set<JobRunIncrements> getJobRunIncrements() {
		return jobRunIncrements;
	}

	public void setJobRunIncrements(Set<JobRunIncrements> jobRunIncrements) {
		this.jobRunIncrements = jobRunIncrements;
	}

	public Set<MailboxRuns> getMailboxRuns() {
		return mailboxRuns;
	}

	public void setMailboxRuns(Set<MailboxRuns> mailboxRuns) {
		this.mailboxRuns = mailboxRuns;
	}
}
