/*
 * A named date/time format: a short type string and an expression, each stored through
 * DAOUtils.safeSet with its own bound and read back through DAOUtils.safeGet.
 */
package com.dorroren.cfg.model;

public class DatetimeFormat {

    private long id;

    private String name = " ";

    private String type = " ";

    private String expression = " ";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return com.dorroren.dao.DAOUtils.safeGet(name);
    }

    public void setName(String name) {
        this.name = com.dorroren.dao.DAOUtils.safeSet(name, 64);
    }

    public String getType() {
        return com.dorroren.dao.DAOUtils.safeGet(type);
    }

    public void setType(String type) {
        // The type gets the smallest bound in the class, 8, against 64 for the name and 255 for
        // the expression.
        this.type = com.dorroren.dao.DAOUtils.safeSet(type, 8);
    }

    public String getExpression() {
        return com.dorroren.dao.DAOUtils.safeGet(expression);
    }

    public void setExpression(String expression) {
        this.expression = com.dorroren.dao.DAOUtils.safeSet(expression, 255);
    }

    /**
     * Prints all four fields, for example [Id=1,Name=n,Type=t,Expression=e].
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
        sb.append("Type=");
        sb.append(this.getType());
        sb.append(",");
        sb.append("Expression=");
        sb.append(this.getExpression());
        sb.append("]");

        return sb.toString();
    }

}
