/*
 * Stores a language's code, description and expose number. Both strings go through DAOUtils, so
 * they are blank when empty and cut to 16 and 64 characters.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * A user interface language (name is the language code, e.g. "en").
 */
public class Language {

    private long id;

    private String name = " ";

    private String description = " ";

    private int expose = 0;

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
        // A 20-character code keeps only its first 16 characters; null becomes " " and reads back
        // as "".
        this.name = DAOUtils.safeSet(name, 16);
    }

    public String getDescription() {
        return DAOUtils.safeGet(description);
    }

    public void setDescription(String description) {
        this.description = DAOUtils.safeSet(description, 64);
    }

    public int getExpose() {
        return expose;
    }

    public void setExpose(int expose) {
        this.expose = expose;
    }
}
