/*
 * Keeps one user's notification by id, together with its read flag and time. The user and
 * notification id strings go through DAOUtils, so an empty value is stored as one blank and read
 * as "". User names are cut to 255 characters and notification ids to 96.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * A notification for a user; read is 0 until the user has seen it, time in seconds.
 */
public class Notification {

    private long id;

    private String user = " ";

    private String notificationID = " ";

    private int read = 0;

    private long time = 0;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUser() {
        return DAOUtils.safeGet(user);
    }

    public void setUser(String user) {
        this.user = DAOUtils.safeSet(user, 255);
    }

    public String getNotificationID() {
        return DAOUtils.safeGet(notificationID);
    }

    public void setNotificationID(String notificationID) {
        // Ids longer than 96 characters are truncated, so two ids that share their first 96
        // characters end up equal here.
        this.notificationID = DAOUtils.safeSet(notificationID, 96);
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
