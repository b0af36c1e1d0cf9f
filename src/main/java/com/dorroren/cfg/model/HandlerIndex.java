/*
 * Bean for one row mapping a value to a Handler (myHandler), with two long sizes, an int enabled
 * flag and a reserved string. Strings pass through DAOUtils on every get and set.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * Assigns a file extension or MIME type (value; type is the HandlerType ordinal as text)
 * to the Handler that indexes it.
 */
public class HandlerIndex {

    private long id;

    /**
     * Unlike the other string fields its default is "0", not a single space, and safeSet gets size
     * 8 for it.
     */
    private String type = "0";

    private String value = " ";

    /**
     * fileSize and streamSize are plain longs starting at 0; nothing here checks them.
     */
    private long fileSize = 0;

    private long streamSize = 0;

    /**
     * An int, not a boolean, starting at 0.
     */
    private int enabled = 0;

    private String reserved = " ";

    private Handler myHandler;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return DAOUtils.safeGet(type);
    }

    public void setType(String type) {
        this.type = DAOUtils.safeSet(type, 8);
    }

    public String getValue() {
        return DAOUtils.safeGet(value);
    }

    public void setValue(String value) {
        this.value = DAOUtils.safeSet(value, 255);
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getStreamSize() {
        return streamSize;
    }

    public void setStreamSize(long streamSize) {
        this.streamSize = streamSize;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public String getReserved() {
        return DAOUtils.safeGet(reserved);
    }

    public void setReserved(String reserved) {
        this.reserved = DAOUtils.safeSet(reserved, 64);
    }

    public Handler getMyHandler() {
        return myHandler;
    }

    public void setMyHandler(Handler myHandler) {
        // Sets only this side; the Handler is not told of this row.
        this.myHandler = myHandler;
    }
}
