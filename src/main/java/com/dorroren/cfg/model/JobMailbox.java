/*
 * Bean for one row that links a Job and an AddressBook entry under a proc_id, with two long values
 * and two int counts. Only proc_id passes through DAOUtils, with size 64.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * One mailbox (abentry) processed by a run (proc_id) of a job, with its times and error counts.
 */
public class JobMailbox {

    private long id;

    /**
     * job and abentry start null; nothing here checks that they are set before use.
     */
    private Job job;

    private AddressBook abentry;

    private String proc_id = " ";

    /**
     * started and ended are plain longs starting at 0; this class does not check that ended
     * follows started.
     */
    private long started = 0;

    private long ended = 0;

    /**
     * errors and warnings start at 0; their setters overwrite the count rather than add to it.
     */
    private int errors = 0;

    private int warnings = 0;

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

    public AddressBook getAbentry() {
        return abentry;
    }

    public void setAbentry(AddressBook abentry) {
        this.abentry = abentry;
    }

    public String getProc_id() {
        return DAOUtils.safeGet(proc_id);
    }

    public void setProc_id(String proc_id) {
        this.proc_id = DAOUtils.safeSet(proc_id, 64);
    }

    public long getStarted() {
        return started;
    }

    public void setStarted(long started) {
        this.started = started;
    }

    public long getEnded() {
        return ended;
    }

    public void setEnded(long ended) {
        this.ended = ended;
    }

    public int getErrors() {
        return errors;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    public int getWarnings() {
        return warnings;
    }

    public void setWarnings(int warnings) {
        this.warnings = warnings;
    }
}
