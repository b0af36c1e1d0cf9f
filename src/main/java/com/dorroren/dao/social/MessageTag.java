/*
 * Ties one TagDef to one message, with an optional value and comment, the owner mapping of whoever
 * applied it, and the time it was applied. The value and comment are limited to 255 characters
 * when set.
 */
package com.dorroren.dao.social;

import com.dorroren.dao.RTNMessage;
import com.dorroren.utils.StringUtils;

/**
 * A tag applied to a message (t_message_tags): the tag definition, an optional value, who applied it and
 * when (milliseconds).
 */
public class MessageTag {

	private long id;
	/**
	 * Typed as the RTNMessage interface rather than the concrete Message, so any implementation
	 * can carry tags.
	 */
	private RTNMessage parent;
	private TagDef tagdef;
	private String value;
	private String comment;
	/**
	 * Refers to the shared uuid row of the applier rather than storing the uuid string itself.
	 */
	private UUIDMapping applier;
	private long applied;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public RTNMessage getParent() {
		return parent;
	}

	public void setParent(RTNMessage parent) {
		this.parent = parent;
	}

	public TagDef getTagdef() {
		return tagdef;
	}

	public void setTagdef(TagDef tagdef) {
		this.tagdef = tagdef;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = StringUtils.enforceLimit(value, 255);
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = StringUtils.enforceLimit(comment, 255);
	}

	public UUIDMapping getApplier() {
		return applier;
	}

	public void setApplier(UUIDMapping applier) {
		this.applier = applier;
	}

	public long getApplied() {
		return applied;
	}

	public void setApplied(long applied) {
		this.applied = applied;
	}
}
