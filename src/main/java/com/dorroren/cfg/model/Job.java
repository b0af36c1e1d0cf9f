/*
 * Bean for one job row: its job, profile, schedule and worker IDs, each paired with a long value,
 * plus the job's options and members. The four ID strings each go through DAOUtils.safeSet with
 * size 96. addOption and addJobMember create their sets on first use and set the child's job
 * reference, so both sides of each link stay in step; setOptions and setJobMembers replace the set
 * without touching the children.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * A job: which worker runs which profile on which schedule, with its options and members.
 * type is the job type (0 archive, 1 deletion, ...).
 */
public class Job {

    private long id;

    private String jobId = " ";

    private int type = 0;

    /**
     * jobTime, profileTime, scheduleTime and workerTime are plain longs starting at 0; nothing
     * here sets them except their setters.
     */
    private long jobTime = 0;

    private String profileId = " ";

    private long profileTime = 0;

    private String scheduleId = " ";

    private long scheduleTime = 0;

    private String workerId = " ";

    private long workerTime = 0;

    /**
     * Both sets are null until an add method or setter runs, so their getters can return null.
     */
    private Set<JobOption> options;

    private Set<JobMember> jobMembers;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getJobId() {
        return DAOUtils.safeGet(jobId);
    }

    public void setJobId(String jobId) {
        this.jobId = DAOUtils.safeSet(jobId, 96);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getJobTime() {
        return jobTime;
    }

    public void setJobTime(long jobTime) {
        this.jobTime = jobTime;
    }

    public String getProfileId() {
        return DAOUtils.safeGet(profileId);
    }

    public void setProfileId(String profileId) {
        this.profileId = DAOUtils.safeSet(profileId, 96);
    }

    public long getProfileTime() {
        return profileTime;
    }

    public void setProfileTime(long profileTime) {
        this.profileTime = profileTime;
    }

    public String getScheduleId() {
        return DAOUtils.safeGet(scheduleId);
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = DAOUtils.safeSet(scheduleId, 96);
    }

    public long getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public String getWorkerId() {
        return DAOUtils.safeGet(workerId);
    }

    public void setWorkerId(String workerId) {
        this.workerId = DAOUtils.safeSet(workerId, 96);
    }

    public long getWorkerTime() {
        return workerTime;
    }

    public void setWorkerTime(long workerTime) {
        this.workerTime = workerTime;
    }

    /**
     * Returns the live set, so changes made through it bypass addOption and leave the option's job
     * reference unset.
     */
    public Set<JobOption> getOptions() {
        return options;
    }

    public void setOptions(Set<JobOption> options) {
        this.options = options;
    }

    public void addOption(JobOption option) {
        if (this.getOptions() == null) {
            // Creates a HashSet on first add; a set given through setOptions is added to directly,
            // so it must accept add.
            this.options = new HashSet<JobOption>();
        }
        this.getOptions().add(option);
        // Setting the back reference after the add keeps JobOption.job pointing here; a null
        // option is added and then throws NullPointerException.
        option.setJob(this);
    }

    public Set<JobMember> getJobMembers() {
        return jobMembers;
    }

    public void setJobMembers(Set<JobMember> jobMembers) {
        this.jobMembers = jobMembers;
    }

    public void addJobMember(JobMember member) {
        if (this.getJobMembers() == null) {
            // Same lazy creation as addOption, for members.
            this.jobMembers = new HashSet<JobMember>();
        }
        this.getJobMembers().add(member);
        // JobMember.setJob only assigns its field, so this call is what links a member added here
        // back to the job.
        member.setJob(this);
    }
}
