/*
 * Holds one named, ordered setting that belongs to a Job. Both strings pass through DAOUtils, so
 * an empty value is stored as a single blank and read back as "". The setters cut names to 64
 * characters and values to 255.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * A name/value setting of a job.
 */
public class JobOption {

    private long id;

    /**
     * Starts as the blank placeholder, so getPropertyName returns "" until a name is set.
     */
    private String propertyName = " ";

    private String propertyValue = " ";

    private int propertyOrder = 0;

    private Job job;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPropertyName() {
        return DAOUtils.safeGet(propertyName);
    }

    public void setPropertyName(String propertyName) {
        // A 70-character name keeps its first 64 characters, and null or "" is stored as " ".
        this.propertyName = DAOUtils.safeSet(propertyName, 64);
    }

    public String getPropertyValue() {
        return DAOUtils.safeGet(propertyValue);
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = DAOUtils.safeSet(propertyValue, 255);
    }

    public int getPropertyOrder() {
        return propertyOrder;
    }

    public void setPropertyOrder(int propertyOrder) {
        this.propertyOrder = propertyOrder;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }
}
