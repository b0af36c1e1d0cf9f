/*
 * Records one typed value tied to a uid and a server, with a subtype and an integer part. Text
 * fields pass through DAOUtils on both write and read. Unlike most model classes here they start
 * as null rather than a single space, so each getter passes null to DAOUtils.safeGet until its
 * field is set.
 */
package com.dorroren.cfg.model;

public class ExchangeObject {

    private long id;

    private String objectType;

    private int objectSubType;

    private String uid;

    private String value;

    private int part;

    private String server;

    public ExchangeObject() {
    }

    /**
     * Fixes the type to "homeMDB" and the subtype to 0, and takes the GUID as the uid; value and
     * part keep their defaults.
     */
    public ExchangeObject(String objectGUID, String server) {
        this.setObjectType("homeMDB");
        this.setObjectSubType(0);
        this.setUid(objectGUID);
        this.setServer(server);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getObjectType() {
        return com.dorroren.dao.DAOUtils.safeGet(objectType);
    }

    public void setObjectType(String objectType) {
        this.objectType = com.dorroren.dao.DAOUtils.safeSet(objectType, 16);
    }

    public int getObjectSubType() {
        return objectSubType;
    }

    public void setObjectSubType(int objectSubType) {
        this.objectSubType = objectSubType;
    }

    public String getUid() {
        return com.dorroren.dao.DAOUtils.safeGet(uid);
    }

    public void setUid(String uid) {
        this.uid = com.dorroren.dao.DAOUtils.safeSet(uid, 128);
    }

    public String getServer() {
        return com.dorroren.dao.DAOUtils.safeGet(server);
    }

    public void setServer(String server) {
        this.server = com.dorroren.dao.DAOUtils.safeSet(server, 96);
    }

    public String getValue() {
        return com.dorroren.dao.DAOUtils.safeGet(value);
    }

    public void setValue(String value) {
        this.value = com.dorroren.dao.DAOUtils.safeSet(value, 255);
    }

    public int getPart() {
        return part;
    }

    public void setPart(int part) {
        this.part = part;
    }

    /**
     * Prints without brackets and leaves out the id, for example
     * type=homeMDB,subtype=0,part=0,server=s,uid=g,value=v.
     */
    public String toString() {
        return "type=" + this.getObjectType() + ",subtype=" + this.getObjectSubType() + ",part=" + this.getPart()
                + ",server=" + this.getServer() + ",uid=" + this.getUid() + ",value=" + this.getValue();
    }
}
