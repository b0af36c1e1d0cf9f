package com.dorroren.datastore.model;

/**
 * Pairs a reference with whether getOrCreateNewReference just created it, so callers can tell a
 * fresh reference from an existing one.
 */
public class DataStoreReferenceHolder {

    // reference
    private final DataStoreReference reference;

    // If it has been created or its an old object
    private final boolean newObject;

    /**
     * 
     * @param reference
     * @param newObject
     */
    public DataStoreReferenceHolder(DataStoreReference reference, boolean newObject) {
        this.reference = reference;
        this.newObject = newObject;
    }

    /**
     * Get the reference
     * 
     * @return
     */
    public DataStoreReference getReference() {
        return reference;
    }

    /**
     * Is the reference a new object
     * 
     * @return
     */
    public boolean isNewObject() {
        return newObject;
    }

}
