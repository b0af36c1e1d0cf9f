package com.dorroren.cfg.model;

/**
 * A simple transport code container of the information needed to
 * build the provisioning record for a user.
 */
public class Provision
{
	/** Snapshot of the addressbook at the instance of construction of this class. */
	private final AddressBook addressBook;
	/** Fully Qualified Domain name of the domain of this object's addressbook entity. */
	private final String domainName;
	/** Post office name for the post office of this object's addressbook entity. */
	private final String postOfficeName;
	/** Snapshot of the user's UID entry for this user. */
	private final ApplicationUID uidMap;
	/** A space separate ordered list of process names that the processor must follow. */
	private final String processOrder;

	/**
	 * Constructor, copies constructor parameter values into the local storage to provide
	 * for a read only copy of the data (Sort of).
	 * 
	 * @param ab the AddressBook entity to store
	 * @param dname the Domain name to store
	 * @param poname the PostOffice name to store
	 * @param uid the ApplicationUID to store
	 * @param order the requested process order
	 */
	public Provision(AddressBook ab, String dname, String poname,
	                 ApplicationUID uid, String order)
	{
		// All fields are final and both entities are copied, so a caller who later changes ab or
		// uid does not change this object.
		processOrder = order;
		// A null ab or uid is kept as null.
		addressBook = deepCopy(ab);
		domainName = dname;
		postOfficeName = poname;
		uidMap = deepCopy(uid);
	}

	/**
	 * Creates a local copy of the passed object 
	 * @param umap the ApplicationUID to copy
	 * @return the copy, or null if umap is null
	 */
	public ApplicationUID deepCopy(ApplicationUID umap)
	{
		if( umap == null )
		{
			return(null);
		}
		// Only these five fields are carried over. A field added to ApplicationUID has to be
		// copied here too, or the snapshot will lose it.
		ApplicationUID copy = new ApplicationUID();
		copy.setApplicationInstance(umap.getApplicationInstance());
		copy.setApplicationReserved(umap.getApplicationReserved());
		copy.setApplicationSubType(umap.getApplicationSubType());
		copy.setApplicationType(umap.getApplicationType());
		copy.setApplicationUID(umap.getApplicationUID());
		return copy;
	}

	public AddressBook deepCopy(AddressBook ab)
	{
		if( ab == null )
		{
			return null;
		}
		AddressBook copy = new AddressBook();
		copy.setAltHash(ab.getAltHash());
		copy.setCacheTime(ab.getCacheTime());
		copy.setCreateTime(ab.getCreateTime());
		copy.setDepartment(ab.getDepartment());
		copy.setEmail(ab.getEmail());
		copy.setFirstName(ab.getFirstName());
		copy.setItemTime(ab.getItemTime());
		copy.setLastName(ab.getLastName());
		copy.setlMailBox(ab.getlMailBox());
		copy.setMailBox(ab.getMailBox());
		copy.setStoreTime(ab.getStoreTime());
		copy.setSysEmailFlag(ab.getSysEmailFlag());
		copy.setType(ab.getType());
		copy.setUid(ab.getUid());
		// The copy drops the post office and domain links. Their names are kept separately in
		// postOfficeName and domainName.
		copy.setPostOffice(null);
		copy.setDomain(null);
		return copy;
	}

	/**
	 * @return the addressBook
	 */
	public AddressBook getAddressBook()
	{
		// Each call returns a fresh copy, so callers cannot alter the stored snapshot, and two
		// calls give distinct objects.
		return deepCopy(addressBook);
	}

	/**
	 * @return the domainName
	 */
	public String getDomainName()
	{
		return domainName;
	}

	/**
	 * @return the postOfficeName
	 */
	public String getPostOfficeName()
	{
		return postOfficeName;
	}

	/**
	 * @return the uidMap
	 */
	public ApplicationUID getUidMap()
	{
		return deepCopy(uidMap);
	}

	/**
	 * @return the processOrder
	 */
	public String getProcessOrder()
	{
		return processOrder;
	}
}
