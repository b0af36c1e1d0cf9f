/*
 * Bean for an address book domain row: an id, a name, an int type and two long values, cacheTime
 * and storeTime. The name goes through DAOUtils.safeSet with size 128 and comes back through
 * safeGet.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * An address book domain; type is the ordinal of its AddressBookSystemTypes.
 */
public class Domain {

    private long id;

    private String name = " ";

    private int type = 0;

    /**
     * Both long values start at 0, and nothing in this class sets them except their setters.
     */
    private long cacheTime = 0;

    private long storeTime = 0;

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
        this.name = DAOUtils.safeSet(name, 128);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public long getStoreTime() {
        return storeTime;
    }

    public void setStoreTime(long storeTime) {
        this.storeTime = storeTime;
    }
}
