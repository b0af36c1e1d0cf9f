/*
 * Bean for one UID of a GroupBase, with its int uidType and a user name; uid is handed to
 * DAOUtils.safeSet with size 96 and userName with 255.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * A UID of a group; uidType is the ordinal of its UIDTypes.
 */
public class GroupUID {

    private long id;

    private String uid = " ";

    /**
     * A plain int starting at 0; this class checks it against no range.
     */
    private int uidType = 0;

    private String userName = " ";

    private GroupBase group;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUid() {
        return DAOUtils.safeGet(uid);
    }

    public void setUid(String uid) {
        this.uid = DAOUtils.safeSet(uid, 96);
    }

    public int getUidType() {
        return uidType;
    }

    public void setUidType(int uidType) {
        this.uidType = uidType;
    }

    public String getUserName() {
        return DAOUtils.safeGet(userName);
    }

    public void setUserName(String userName) {
        this.userName = DAOUtils.safeSet(userName, 255);
    }

    public GroupBase getGroup() {
        return group;
    }

    public void setGroup(GroupBase group) {
        this.group = group;
    }
}
