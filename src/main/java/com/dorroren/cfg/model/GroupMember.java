/*
 * Bean recording that a user, known by ID and by UUID, belongs to a GroupBase.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * A user's membership in a group.
 */
public class GroupMember {

    private long id;

    /**
     * userID is handed to safeSet with size 255 and userUUID with 96; both start as a single
     * space.
     */
    private String userID = " ";

    private String userUUID = " ";

    private GroupBase group;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserID() {
        return DAOUtils.safeGet(userID);
    }

    public void setUserID(String userID) {
        this.userID = DAOUtils.safeSet(userID, 255);
    }

    public String getUserUUID() {
        return DAOUtils.safeGet(userUUID);
    }

    public void setUserUUID(String userUUID) {
        this.userUUID = DAOUtils.safeSet(userUUID, 96);
    }

    public GroupBase getGroup() {
        return group;
    }

    public void setGroup(GroupBase group) {
        // Sets only this side of the link; unlike Job's add methods, nothing here updates the
        // other side.
        this.group = group;
    }
}
