/*
 * Holds one access-right record: a numeric id, a name, a description and an integer expose value,
 * with both strings passed through DAOUtils on the way in and on the way out.
 */
package com.dorroren.cfg.model;

public class AclRight {

    private long id;

    /**
     * Starts as a single space rather than empty or null; setName hands each new value to
     * DAOUtils.safeSet with the bound 32, while the description uses 96.
     */
    private String name = " ";

    private String description = " ";

    private int expose = 0;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return com.dorroren.dao.DAOUtils.safeGet(description);
    }

    public void setDescription(String description) {
        this.description = com.dorroren.dao.DAOUtils.safeSet(description, 96);
    }

    public int getExpose() {
        return expose;
    }

    public void setExpose(int expose) {
        this.expose = expose;
    }

    /**
     * Output looks like [Id=3,Name=x,Description=y,Expose=0], with every value read back through
     * its getter.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("[");
        sb.append("Id=");
        sb.append(this.getId());
        sb.append(",");
        sb.append("Name=");
        sb.append(this.getName());
        sb.append(",");
        sb.append("Description=");
        sb.append(this.getDescription());
        sb.append(",");
        sb.append("Expose=");
        sb.append(this.getExpose());
        sb.append("]");

        return sb.toString();
    }

    public String getName() {
        return com.dorroren.dao.DAOUtils.safeGet(name);
    }

    public void setName(String name) {
        this.name = com.dorroren.dao.DAOUtils.safeSet(name, 32);
    }
}
