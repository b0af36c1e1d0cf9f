/*
 * Links a right name to one User; the name is normalized by DAOUtils and cut to 32 characters, and
 * an unset name reads back as "" because the field starts as the blank placeholder.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * An ACL right (AclRight name) granted to a user.
 */
public class UserAclRight {

    private long id;

    private String name = " ";

    private User user;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return DAOUtils.safeGet(name);
    }

    public void setName(String name) {
        this.name = DAOUtils.safeSet(name, 32);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
