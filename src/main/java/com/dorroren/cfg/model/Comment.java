/*
 * Bean for one comment row: a numeric id, the naturalId it belongs to, an int type and the comment
 * text, with both strings passed through DAOUtils on every get and set.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * A comment kept for a user or item (naturalId), stored Base64 encoded.
 */
public class Comment {

    private long id;

    /**
     * String fields start as a single space, not null.
     */
    private String naturalId = " ";

    private int type = 0;

    private String comment = " ";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNaturalId() {
        return DAOUtils.safeGet(naturalId);
    }

    public void setNaturalId(String naturalId) {
        // The number given to safeSet is this field's size: 255 here, 1024 for the comment.
        this.naturalId = DAOUtils.safeSet(naturalId, 255);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getComment() {
        return DAOUtils.safeGet(comment);
    }

    public void setComment(String comment) {
        this.comment = DAOUtils.safeSet(comment, 1024);
    }
}
