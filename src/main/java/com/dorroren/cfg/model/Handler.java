/*
 * Bean for one handler row: an id, a handlerId, a class name, a size, a reserved string and a
 * description. Each string is read through DAOUtils.safeGet and stored through safeSet with its
 * own size.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * A text extractor used by the indexer (handlerId, e.g. "pdf", and its class).
 */
public class Handler {

    private long id;

    private String handlerId = " ";

    private String className = " ";

    /**
     * A plain long starting at 0; nothing here checks it.
     */
    private long size = 0;

    /**
     * Stored and returned like the other strings, with size 64.
     */
    private String reserved = " ";

    private String description = " ";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getHandlerId() {
        return DAOUtils.safeGet(handlerId);
    }

    public void setHandlerId(String handlerId) {
        // handlerId is given the smallest size here, 16; className and description get 128.
        this.handlerId = DAOUtils.safeSet(handlerId, 16);
    }

    public String getClassName() {
        return DAOUtils.safeGet(className);
    }

    public void setClassName(String className) {
        this.className = DAOUtils.safeSet(className, 128);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getReserved() {
        return DAOUtils.safeGet(reserved);
    }

    public void setReserved(String reserved) {
        this.reserved = DAOUtils.safeSet(reserved, 64);
    }

    public String getDescription() {
        return DAOUtils.safeGet(description);
    }

    public void setDescription(String description) {
        this.description = DAOUtils.safeSet(description, 128);
    }
}
