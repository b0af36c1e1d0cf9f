/*
 * Models a folder in the tree that folders and messages form. Each folder points to at most one
 * parent folder, and the RTNContainer methods show that link under the generic container
 * interface. Name and naturalId pass through a 255-character limit on every set.
 */
package com.dorroren.dao.social;

import com.dorroren.dao.RTNContainer;
import com.dorroren.dao.RTNFolder;
import com.dorroren.dao.RTNID;
import com.dorroren.utils.StringUtils;

/**
 * A mailbox folder (t_folder): root folders have no parent folder. subtype is the folder kind
 * (-1 the dumpster, 2 a mailbox root, ...); naturalId is the mail system's id of the folder.
 */
public class Folder implements RTNFolder {

	/**
	 * Returned by getType so callers can tell folders apart from messages, whose TYPE is 2.
	 */
	public static final int TYPE = 1;

	private long folderID;
	private Folder parentFolder;
	private UUIDMapping uuidMapping;
	private String name;
	private int subtype;
	private String naturalId;

	public Folder() {
	}

	/**
	 * Sets only the owner mapping and subtype; the id, name and parent stay at their defaults
	 * until the setters are called.
	 */
	public Folder(UUIDMapping uuidMapping, int subtype) {
		this.uuidMapping = uuidMapping;
		this.subtype = subtype;
	}

	public long getFolderID() {
		return folderID;
	}

	public void setFolderID(long folderID) {
		this.folderID = folderID;
	}

	public Folder getParentFolder() {
		return parentFolder;
	}

	public void setParentFolder(Folder parentFolder) {
		this.parentFolder = parentFolder;
	}

	public UUIDMapping getUUIDMapping() {
		return uuidMapping;
	}

	public void setUUIDMapping(UUIDMapping uuidMapping) {
		this.uuidMapping = uuidMapping;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Applies the same 255-character limit that naturalId gets below.
		this.name = StringUtils.enforceLimit(name, 255);
	}

	public int getSubtype() {
		return subtype;
	}

	public void setSubtype(int subtype) {
		this.subtype = subtype;
	}

	public String getNaturalId() {
		return naturalId;
	}

	public void setNaturalId(String naturalId) {
		this.naturalId = StringUtils.enforceLimit(naturalId, 255);
	}

	public RTNID getObjectId() {
		// Builds a new RTNID from folderID on each call, so an unsaved folder with id 0 yields an
		// id of 0.
		return new RTNID(getFolderID());
	}

	public RTNContainer getParentContainer() {
		return getParentFolder();
	}

	public void setParentContainer(RTNContainer parent) {
		// Only a Folder or null is accepted, because any other container fails the cast with
		// ClassCastException; null makes this a root folder.
		setParentFolder((Folder) parent);
	}

	public int getType() {
		return TYPE;
	}

	@Override
	public String toString() {
		return "Folder [folderID=" + folderID + ", name=" + name + ", subtype=" + subtype + "]";
	}
}
