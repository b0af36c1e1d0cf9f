package com.dorroren.confidential;

/**
 * One confidential right of an owner: the user (type 0) or group (type 1) given by guid.
 */
public class ConfidentialRight {
    /**
     * Neither field is checked by the constructor, and both are fixed once the object is built.
     */
    private final int type;
    private final String guid;

    public ConfidentialRight(int type, String guid) {
        this.type = type;
        this.guid = guid;
    }

    public int getType() {
        return type;
    }

    public String getGuid() {
        return guid;
    }

    @Override
    public String toString() {
        return "ConfidentialRight [type=" + type + ", guid=" + guid + "]";
    }
}
