/*
 * Bean for one internal UID, its owning UIDBase entity, and the set of ApplicationUIDs that point
 * back at it. addApplicationUID keeps both sides of that link in step, while the plain setters
 * change one side only.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The internal UID of an entity (UIDBase), with the UIDs the messaging applications know it by.
 */
public class InternalUID {

    private long id;

    private String internalUID = " ";

    private UIDBase entity;

    /**
     * Null until addApplicationUID or setApplicationUIDs runs, so getApplicationUIDs can return
     * null.
     */
    private Set<ApplicationUID> applicationUIDs;

    public InternalUID() {
    }

    /**
     * Goes through setInternalUID, so the value gets safeSet with size 96.
     */
    public InternalUID(String internalUID) {
        this.setInternalUID(internalUID);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getInternalUID() {
        return DAOUtils.safeGet(internalUID);
    }

    public void setInternalUID(String internalUID) {
        this.internalUID = DAOUtils.safeSet(internalUID, 96);
    }

    public UIDBase getEntity() {
        return entity;
    }

    public void setEntity(UIDBase entity) {
        this.entity = entity;
    }

    public Set<ApplicationUID> getApplicationUIDs() {
        return applicationUIDs;
    }

    public void setApplicationUIDs(Set<ApplicationUID> applicationUIDs) {
        this.applicationUIDs = applicationUIDs;
    }

    public void addApplicationUID(ApplicationUID uid) {
        // Creates a HashSet on first use; a set given through setApplicationUIDs is added to
        // directly, so it must accept add.
        if (this.getApplicationUIDs() == null) {
            this.applicationUIDs = new HashSet<ApplicationUID>();
        }
        this.getApplicationUIDs().add(uid);
        // The back reference is set after the add; a null uid goes into the set and then throws
        // NullPointerException here.
        uid.setInternalUID(this);
    }
}
