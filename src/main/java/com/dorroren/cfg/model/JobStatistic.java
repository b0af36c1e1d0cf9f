/*
 * Keeps a job's running flag and end time as plain numbers tied to one Job; the setters store
 * whatever callers pass, and nothing here derives either value.
 */
package com.dorroren.cfg.model;

/**
 * Run state of a job: whether it is running and when its run ended.
 */
public class JobStatistic {

    private long id;

    private Job job;

    /**
     * An int rather than a boolean; it starts at 0, and this class gives other values no meaning.
     */
    private int jobRunning = 0;

    private long endTime = 0;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public int getJobRunning() {
        return jobRunning;
    }

    public void setJobRunning(int jobRunning) {
        this.jobRunning = jobRunning;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
