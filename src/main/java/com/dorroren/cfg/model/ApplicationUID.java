/*
 * Links an application-side identifier, stored with its type as text, to an InternalUID. The
 * convenience constructors take the type as an AddressBookSystemTypes value and store its enum
 * name, so getApplicationType later returns that name as a string. The other fields start as
 * single spaces or zero.
 */
package com.dorroren.cfg.model;

public class ApplicationUID {

    private long id;

    private String applicationUID = " ";

    private String applicationType = " ";

    private int applicationSubType = 0;

    private String applicationReserved = " ";

    private String applicationInstance = " ";

    private InternalUID internalUID;

    public ApplicationUID() {
    }

    /**
     * A null applicationType throws NullPointerException from name() after the UID has already
     * been set, so the type is left at its initial single space.
     */
    public ApplicationUID(String applicationUID, com.dorroren.cfg.model.enumerator.AddressBookSystemTypes applicationType) {
        this.setApplicationUID(applicationUID);
        this.setApplicationType(applicationType.name());
    }

    /**
     * Works like the two-argument form, but first attaches the InternalUID, which is stored by
     * reference as given.
     */
    public ApplicationUID(InternalUID internalUID, String applicationUID,
                          com.dorroren.cfg.model.enumerator.AddressBookSystemTypes applicationType) {
        this.setInternalUID(internalUID);
        this.setApplicationUID(applicationUID);
        this.setApplicationType(applicationType.name());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getApplicationUID() {
        return com.dorroren.dao.DAOUtils.safeGet(applicationUID);
    }

    public void setApplicationUID(String applicationUID) {
        this.applicationUID = com.dorroren.dao.DAOUtils.safeSet(applicationUID, 255);
    }

    public String getApplicationType() {
        return com.dorroren.dao.DAOUtils.safeGet(applicationType);
    }

    /**
     * Because the constructors go through this setter, enum names also pass DAOUtils.safeSet with
     * the bound 32.
     */
    public void setApplicationType(String applicationType) {
        this.applicationType = com.dorroren.dao.DAOUtils.safeSet(applicationType, 32);
    }
    
    public String getApplicationInstance() {
    	return com.dorroren.dao.DAOUtils.safeGet(applicationInstance);
    }
    
    public void setApplicationInstance(String instance) {
    	this.applicationInstance = com.dorroren.dao.DAOUtils.safeSet(instance, 128);
    }

    public int getApplicationSubType() {
        return applicationSubType;
    }

    public void setApplicationSubType(int applicationSubType) {
        this.applicationSubType = applicationSubType;
    }

    public String getApplicationReserved() {
        return com.dorroren.dao.DAOUtils.safeGet(applicationReserved);
    }

    public void setApplicationReserved(String applicationReserved) {
        this.applicationReserved = com.dorroren.dao.DAOUtils.safeSet(applicationReserved, 255);
    }

    public InternalUID getInternalUID() {
        return internalUID;
    }

    public void setInternalUID(InternalUID internalUID) {
        this.internalUID = internalUID;
    }

}
