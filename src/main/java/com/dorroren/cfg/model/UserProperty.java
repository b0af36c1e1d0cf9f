/*
 * Stores a single name/value pair that belongs to a User. Both strings start as a single space and
 * go through DAOUtils, with limits of 64 for the name and 128 for the value.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

import java.io.Serializable;

public class UserProperty implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String propertyName = " ";
    private String propertyValue = " ";
    private User user;

    public UserProperty() {
    }

    /**
     * This sets only this object's user reference and does not add it to the user's property set.
     * User.addProperty links both sides.
     */
    public UserProperty(User user, String name, String value) {
        this.setUser(user);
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

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("Id=");
        sb.append(this.getId());
        sb.append(",");
        sb.append("PropertyName=");
        sb.append(this.getPropertyName());
        sb.append(",");
        sb.append("PropertyValue=");
        sb.append(this.getPropertyValue());
        // Only the parent's id is printed. Printing the whole User would print its property set
        // again, which would recurse back here.
        if (this.getUser() != null) {
            sb.append(",");
            sb.append("ParentUser=");
            sb.append(this.getUser().getId());
        }
        sb.append("]");
        return sb.toString();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
