/*
 * Records a count of archived messages and an end time for one JobRuns; a run keeps a set of these
 * in jobRunIncrements. Both numbers are plain longs that default to 0 and are stored as given.
 */
package com.dorroren.cfg.model.stats;

import java.io.Serializable;

/**
 * Messages a job run archived up to endTime.
 */
public class JobRunIncrements implements Serializable {
	private static final long serialVersionUID = -1527364982746593713L;

	private long jobRunIncrementId;
	private JobRuns jobRun;
	/**
	 * A long, so counts beyond the int range still fit.
	 */
	private long messagesArchived;
	private long endTime;

	public JobRunIncrements() {}

	public long getJobRunIncrementId() {
		return jobRunIncrementId;
	}

	public void setJobRunIncrementId(long jobRunIncrementId) {
		this.jobRunIncrementId = jobRunIncrementId;
	}

	public JobRuns getJobRun() {
		return jobRun;
	}

	public void setJobRun(JobRuns jobRun) {
		this.jobRun = jobRun;
	}

	public long getMessagesArchived() {
		return messagesArchived;
	}

	public void setMessagesArchived(long messagesArchived) {
		this.messagesArchived = messagesArchived;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
