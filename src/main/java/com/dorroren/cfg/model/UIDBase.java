package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * A user is a representation of both an AddressBook and an UID. Thus the UID
 * part is the superset of UID conventions such as from Active Directory,
 * LDAP, or GroupWise UID our unique identifier spaces.
 */
public class UIDBase
{
	/** Unique database id of this record. */
	private long id;
	/**
	 * The creator of this object, this can be a name to reference the presence application
	 * but then it would not have anything to link back to nor any recourse to reset it's position
	 * once a rename was required. Choose something wisely, you cannot change it later.
	 */
	private String creator = " ";
	/**
	 * Time that this object was created at, in seconds since January 1, 1970.
	 */
	private long created = 0;
	/**
	 * Null until setInternalUIDs or the first addInternalUID.
	 */
	private Set<InternalUID> internalUIDs;

	/**
	 * Leaves created 0, creator a single space and internalUIDs null.
	 */
	public UIDBase()
	{
		// default constructor
	}

	public UIDBase(String createApp)
	{
		setCreator(createApp);
		// Integer division drops the milliseconds, so 12999 ms becomes 12 seconds.
		setCreated(System.currentTimeMillis() / 1000);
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
     * @return the created
     */
    public long getCreated()
    {
        return created;
    }

	/**
     * @param created the created to set
     */
    public void setCreated(long created)
    {
        this.created = created;
    }

	/**
     * @return the creator
     */
    public String getCreator()
    {
        return DAOUtils.safeGet(creator);
    }

	/**
     * @param creator the creator to set
     */
    public void setCreator(String creator)
    {
        this.creator = DAOUtils.safeSet(creator, 32);
    }

	/**
     * @return the internalUIDs
     */
    public Set<InternalUID> getInternalUIDs()
    {
        return internalUIDs;
    }

	/**
     * @param internalUIDs the internalUIDs to set
     */
    public void setInternalUIDs(Set<InternalUID> internalUIDs)
    {
        // Keeps the caller's set itself, not a copy, and does not set back-references on its
        // entries.
        this.internalUIDs = internalUIDs;
    }

	public void addInternalUID(InternalUID uid)
	{
		// The set is created on first use. Duplicates are decided by InternalUID's equals and
		// hashCode.
		if( getInternalUIDs() == null )
		{
			internalUIDs = new HashSet<InternalUID>();
		}
		// uid must not be null, because setEntity is called on it after it is added.
		getInternalUIDs().add(uid);

		// Hook for backreference
		uid.setEntity(this);
	}
}
