/*
 * Bean tying one right name to a GroupBase; the name is handed to DAOUtils.safeSet with size 32
 * and read back through safeGet.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * An ACL right (AclRight name) granted to a group.
 */
public class GroupAclRight {

    private long id;

    private String name = " ";

    private GroupBase group;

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

    public GroupBase getGroup() {
        return group;
    }

    /**
     * Sets only this side of the link.
     */
    public void setGroup(GroupBase group) {
        this.group = group;
    }
}
