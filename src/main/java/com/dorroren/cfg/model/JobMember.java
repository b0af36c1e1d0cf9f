/*
 * Bean for one member of a Job, with an ID string, int type, userScope and order values, and the
 * owning job. The ID goes through DAOUtils.safeSet with size 255.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * A member (user, post office, domain...) a job works on.
 */
public class JobMember {

    private long id;

    private String jobMemberId = " ";

    private int type = 0;

    private int userScope = 0;

    /**
     * A plain int starting at 0; nothing here keeps it unique among a job's members.
     */
    private int order = 0;

    private Job job;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getJobMemberId() {
        return DAOUtils.safeGet(jobMemberId);
    }

    public void setJobMemberId(String jobMemberId) {
        this.jobMemberId = DAOUtils.safeSet(jobMemberId, 255);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUserScope() {
        return userScope;
    }

    public void setUserScope(int userScope) {
        this.userScope = userScope;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        // Job.addJobMember calls this after adding the member, so both sides match; calling it
        // alone leaves the job's member set unchanged.
        this.job = job;
    }
}
