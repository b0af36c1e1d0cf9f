/*
 * Holds one engine property: an engine id and a type together with a property name, a value and an
 * integer order. The five-argument constructor applies each value through the setters. So the
 * DAOUtils.safeSet bounds apply at construction as well as on later writes: 255 for the engine id,
 * 20 for the type, 64 for the name and 128 for the value.
 */
package com.dorroren.cfg.model;

public class Engine {

    private long id;

    private String engineId = " ";

    private String type = " ";

    private String propertyName = " ";

    private String propertyValue = " ";

    /**
     * Stored as given; nothing in this class sorts by it or checks its range.
     */
    private int propertyOrder = 0;

    public Engine() {
    }

    /**
     * The parameters follow the field order: engine id, type, name, value, order.
     */
    public Engine(String engineId, String type, String propertyName, String propertyValue, int propertyOrder) {
        this.setEngineId(engineId);
        this.setType(type);
        this.setPropertyName(propertyName);
        this.setPropertyValue(propertyValue);
        this.setPropertyOrder(propertyOrder);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return com.dorroren.dao.DAOUtils.safeGet(type);
    }

    public void setType(String type) {
        this.type = com.dorroren.dao.DAOUtils.safeSet(type, 20);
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

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = com.dorroren.dao.DAOUtils.safeSet(propertyValue, 128);
    }

    public int getPropertyOrder() {
        return propertyOrder;
    }

    public void setPropertyOrder(int propertyOrder) {
        this.propertyOrder = propertyOrder;
    }

    /**
     * Engine id and type are left out, so properties of different engines with the same name,
     * value and order print the same.
     */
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
        sb.append("PropertyOrder=");
        sb.append(this.getPropertyOrder());
        sb.append("]");

        return sb.toString();
    }

    public String getEngineId() {
        return com.dorroren.dao.DAOUtils.safeGet(engineId);
    }

    public void setEngineId(String engineId) {
        this.engineId = com.dorroren.dao.DAOUtils.safeSet(engineId, 255);
    }
}
