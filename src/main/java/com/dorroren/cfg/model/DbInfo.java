/*
 * Holds one stored property row: a name and value pair with an integer group, an integer
 * removeWhen code and a server id. The full constructor sends every argument through the setters,
 * so string arguments pass DAOUtils.safeSet in the same way as later updates.
 */
package com.dorroren.cfg.model;

public class DbInfo {

    private long id;

    private String propertyName = " ";

    private String propertyValue = " ";

    private int propertyGroup = 0;

    private int removeWhen = 0;

    /**
     * Starts as the string "0", not as a single space like the other text fields.
     */
    private String serverId = "0";

    public DbInfo() {
    }

    /**
     * Arguments come in the order name, value, group, removeWhen, serverId; swapping the two ints
     * still compiles, because both are int.
     */
    public DbInfo(String propertyName, String propertyValue, int propertyGroup, int reomveWhen, String serverId) {
        this.setPropertyName(propertyName);
        this.setPropertyValue(propertyValue);
        this.setPropertyGroup(propertyGroup);
        this.setRemoveWhen(reomveWhen);
        this.setServerId(serverId);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPropertyName() {
        return com.dorroren.dao.DAOUtils.safeGet(propertyName);
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = com.dorroren.dao.DAOUtils.safeSet(propertyName, 64);
    }

    public String getPropertyValue() {
        return com.dorroren.dao.DAOUtils.safeGet(propertyValue);
    }

    /**
     * The value has a larger bound (128) than the name (64).
     */
    public void setPropertyValue(String propertyValue) {
        this.propertyValue = com.dorroren.dao.DAOUtils.safeSet(propertyValue, 128);
    }

    public int getPropertyGroup() {
        return propertyGroup;
    }

    public void setPropertyGroup(int propertyGroup) {
        this.propertyGroup = propertyGroup;
    }

    public int getRemoveWhen() {
        return removeWhen;
    }

    public void setRemoveWhen(int removeWhen) {
        this.removeWhen = removeWhen;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("[");
        sb.append("Id=");
        sb.append(this.getId());
        sb.append(",");
        sb.append("PropertyName=");
        sb.append(this.getPropertyName());
        sb.append(",");
        sb.append("PropertyValue=");
        sb.append(this.getPropertyValue());
        sb.append(",");
        sb.append("PropertyGroup=");
        sb.append(this.getPropertyGroup());
        sb.append(",");
        sb.append("RemoveWhen=");
        sb.append(this.getRemoveWhen());
        sb.append("]");

        return sb.toString();
    }

    public String getServerId() {
        return com.dorroren.dao.DAOUtils.safeGet(serverId);
    }

    public void setServerId(String serverId) {
        this.serverId = com.dorroren.dao.DAOUtils.safeSet(serverId, 64);
    }
}
