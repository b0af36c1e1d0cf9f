package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

/**
 * An entity to describe a shared resource within GroupWise such as sharing a folder, calendar or task list. The nuance of
 * these is though that when the source resource is renamed by the owner, the cache items in the client are not updated to
 * reflect the rename.
 */
public class SharedResource 
{
    /** Unique database id of this record. */
    private long id;
    /**
     * The entryId of the owner of the resource being shared. This information can be found in a variety encodings.
     * The most complex encoding would be the same as that of the <code>uid</code> for an AddressBook object. It is
     * also possible to have the Domain and PostOffice information. But the common thread is that this is a value
     * used to map to an AddressBook entity.
     */
    private String resourceOwner = "";
    /**
     * The entryId of the source item being shared (user:alias). When this item is renamed, the cached items that depend on this
     * resource are not updated. If the owner is not change between the rename, the cache of the sharee is not cleaned up properly. 
     */
    private String resourceOID = " ";
    /**
     * The type of entity that is being shared.
     */
    private int resourceType = 0;
    /**
     * The entryId of the user to share this object with. This can be either
     * a direct entryId of a user or ALL for a public wide share or the entryId
     * of a shared address book. This is the same encoding as the mailbox id in
     * an AddressBook entity.
     */
    private String shareeID;
    /**
     * Two value, 0 to distribute the share to the ID or 1 to share the share
     * with everyone in the Domain.
     */
    private int shareeType = 0;
    /**
     * The order in which this is shared to others - this order is choosen by the parent
     * interface for the user to reorder the list found in the shared resources dialog 
     * when adding a share.
     */
    private int order = 0;
    /**
     * The access granted to the sharee via this share. If the share is to ALL then everyone gets this access. The only caveat is 
     * to note when combined with another share from a different source but same resource, the acess is merged to the greater access
     */
    private int resourceAccess;
    /** Constant to set the <code>resourceAccess</code> to indicate read access. */
    public final static int ACCESS_READ = 1; 
    /** Constant to set the <code>resourceAccess</code> to indicate write access. */
    public final static int ACCESS_WRITE = 2; 
    /** Constant to set the <code>resourceAccess</code> to indicate alter share access. */
    public final static int ACCESS_ALTERSHARE = 4;
    /**
     * shareeID stays null and resourceOwner empty. resourceAccess 0 means none of the ACCESS_
     * values is granted.
     */
    public SharedResource()
    {
        
    }
    
    /**
     * resourceType, shareeType, order and resourceAccess stay 0. shareeType 0 means the share goes
     * to shareeID.
     */
    public SharedResource(String owner, String oid, String sharees)
    {
        super();
        setResourceOwner(owner);
        setResourceOID(oid);
        setShareeID(sharees);
    }

    /**
     * @return the id
     */
    public long getId()
    {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id)
    {
        this.id = id;
    }

    /**
     * @return the resourceOwner
     */
    public String getResourceOwner()
    {
        return DAOUtils.safeGet(resourceOwner);
    }

    /**
     * @param resourceOwner the resourceOwner to set
     */
    public void setResourceOwner(String resourceOwner)
    {
        // Owner, OID and sharee all pass 255 to safeSet.
        this.resourceOwner = DAOUtils.safeSet(resourceOwner, 255);
    }

    /**
     * @return the resourceOID
     */
    public String getResourceOID()
    {
        return DAOUtils.safeGet(resourceOID);
    }

    /**
     * @param resourceOID the resourceOID to set
     */
    public void setResourceOID(String resourceOID)
    {
        this.resourceOID = DAOUtils.safeSet(resourceOID, 255);
    }

    /**
     * @return the resourceType
     */
    public int getResourceType()
    {
        return resourceType;
    }

    /**
     * @param resourceType the resourceType to set
     */
    public void setResourceType(int resourceType)
    {
        this.resourceType = resourceType;
    }

    /**
     * @return the shareeID
     */
    public String getShareeID()
    {
        // The field can still be null here; the getter goes through DAOUtils.safeGet.
        return DAOUtils.safeGet(shareeID);
    }

    /**
     * @param shareeID the shareeID to set
     */
    public void setShareeID(String shareeID)
    {
        this.shareeID = DAOUtils.safeSet(shareeID, 255);
    }

    /**
     * @return the shareeType
     */
    public int getShareeType()
    {
        return shareeType;
    }

    /**
     * @param shareesType the shareeType to set
     */
    public void setShareeType(int shareesType)
    {
        // 0 shares with shareeID and 1 with the whole Domain. Other values are accepted without
        // checking.
        this.shareeType = shareesType;
    }

    /**
     * @return the order
     */
    public int getOrder()
    {
        return order;
    }

    /**
     * @param order the order to set
     */
    public void setOrder(int order)
    {
        // The position the user chose in the shared resources list.
        this.order = order;
    }

    /**
     * @return the access
     */
    public int getResourceAccess()
    {
        return resourceAccess;
    }

    /**
     * @param access the access to set
     */
    public void setResourceAccess(int access)
    {
        // ACCESS_READ, ACCESS_WRITE and ACCESS_ALTERSHARE are distinct powers of two, so they
        // combine with bitwise OR. Read and write is 1 | 2 = 3, and all three is 7. No value is
        // checked here.
        this.resourceAccess = access;
    }
}
