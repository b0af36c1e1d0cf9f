/*
 * Keeps a job's native id under its own jobsCacheId; JobRuns entries point to it. The id is stored
 * through DAOUtils as one blank when empty and cut to 96 characters.
 */
package com.dorroren.cfg.model.stats;

import static com.dorroren.dao.DAOUtils.safeGet;
import static com.dorroren.dao.DAOUtils.safeSet;

import java.io.Serializable;

/**
 * A job (by its configuration jobId, jobNativeId) that job statistics refer to.
 */
public class JobsCache implements Serializable {
	private static final long serialVersionUID = 8451230973625481903L;

	private long jobsCacheId;
	/**
	 * The blank default means getJobNativeId returns "" until a value is set.
	 */
	private String jobNativeId = " ";

	public JobsCache() {}

	public long getJobsCacheId() {
		return jobsCacheId;
	}

	public void setJobsCacheId(long jobsCacheId) {
		this.jobsCacheId = jobsCacheId;
	}

	public String getJobNativeId() {
		return safeGet(jobNativeId);
	}

	public void setJobNativeId(String jobNativeId) {
		this.jobNativeId = safeSet(jobNativeId, 96);
	}
}
