/*
 * Models a tag definition that MessageTag rows point to. It carries a name, comment, natural key,
 * creator mapping, scope, creation time, kind and a visibility switch. The text fields are limited
 * to 255 characters when set. canonicalizedKey derives a single lowercase alphanumeric word from
 * the natural key.
 */
package com.dorroren.dao.social;

import com.dorroren.utils.StringUtils;

import java.util.Locale;

/**
 * A tag definition (t_tagdef): name, creator, scope (0 global, ...), kind and the natural key that
 * identifies it everywhere (also in the search index). created is in milliseconds.
 */
public class TagDef {

	private long id;
	private String name;
	private String comment;
	private String naturalKey;
	private UUIDMapping creator;
	private int scope;
	private long created;
	private int fieldtype;
	private int type;
	private int subtype;
	/**
	 * New definitions start visible, including ones built with the no-argument constructor.
	 */
	private boolean visible = true;

	public TagDef() {
	}

	/**
	 * Sets created to the current time in milliseconds and routes the name through setName so the
	 * length limit applies. The naturalKey, comment, fieldtype and subtype keep their defaults:
	 * null or 0.
	 */
	public TagDef(int scope, UUIDMapping creator, int type, String name) {
		this.scope = scope;
		this.creator = creator;
		this.type = type;
		setName(name);
		this.created = System.currentTimeMillis();
	}

	/**
	 * The natural key as one search index word: lower case letters and digits only.
	 */
	public String canonicalizedKey() {
		// Lowercases with Locale.ENGLISH so the result does not depend on the default locale, then
		// drops every character outside a-z and 0-9. For example, "Project-X 2" gives "projectx2"
		// and "Café" gives "caf". A null key gives "".
		return naturalKey == null ? "" : naturalKey.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]", "");
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = StringUtils.enforceLimit(name, 255);
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = StringUtils.enforceLimit(comment, 255);
	}

	public String getNaturalKey() {
		return naturalKey;
	}

	public void setNaturalKey(String naturalKey) {
		this.naturalKey = StringUtils.enforceLimit(naturalKey, 255);
	}

	public UUIDMapping getCreator() {
		return creator;
	}

	public void setCreator(UUIDMapping creator) {
		this.creator = creator;
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public int getFieldtype() {
		return fieldtype;
	}

	public void setFieldtype(int fieldtype) {
		this.fieldtype = fieldtype;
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

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		return "TagDef [id=" + id + ", naturalKey=" + naturalKey + ", name=" + name + ", scope=" + scope + "]";
	}
}
