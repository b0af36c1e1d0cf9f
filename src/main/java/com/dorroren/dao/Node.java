package com.dorroren.dao;

/**
 * A node of the 2.x message tree (table Node): a folder (type 1) or the node of an email. Read by the 3.x
 * migration; deleted is the 2.x litigation hold flag.
 */
public class Node {

	private long id;
	/**
	 * Null until set. For a folder or an email node it links to the node that holds it.
	 */
	private Node parentContainer;
	private String uuid;
	private String name;
	private int type;
	private int subtype;
	private boolean deleted;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Node getParentContainer() {
		return parentContainer;
	}

	public void setParentContainer(Node parentContainer) {
		this.parentContainer = parentContainer;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSubtype() {
		return subtype;
	}

	public void setSubtype(int subtype) {
		this.subtype = subtype;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public String toString() {
		// Leaves out parentContainer, so printing never walks up the tree. deleted is not shown
		// either.
		return "Node [id=" + id + ", type=" + type + ", subtype=" + subtype + ", uuid=" + uuid + ", name=" + name + "]";
	}
}
