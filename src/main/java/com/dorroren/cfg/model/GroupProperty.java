/*
 * Bean for one name/value setting of a GroupBase, with both strings passed through DAOUtils on get
 * and set.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * A name/value setting of a group.
 */
public class GroupProperty {

    private long id;

    private String propertyName = " ";

    private String propertyValue = " ";

    private GroupBase group;

    /**
     * Leaves both strings at a single space and the group null.
     */
    public GroupProperty() {
    }

    /**
     * Goes through the setters rather than the fields, so the name and value get the same safeSet
     * handling, with sizes 64 and 128, as later updates.
     */
    public GroupProperty(GroupBase group, String name, String value) {
        this.setGroup(group);
        this.setPropertyName(name);
        this.setPropertyValue(value);
    }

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
        this.propertyName = DAOUtils.safeSet(propertyName, 64);
    }

    public String getPropertyValue() {
        return DAOUtils.safeGet(propertyValue);
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = DAOUtils.safeSet(propertyValue, 128);
    }

    public GroupBase getGroup() {
        return group;
    }

    public void setGroup(GroupBase group) {
        this.group = group;
    }
}
