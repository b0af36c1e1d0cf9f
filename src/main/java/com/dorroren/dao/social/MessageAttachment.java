/*
 * Models one stored part of a message, pointing at its owning Message and at the Document that
 * holds its bytes, together with content type, size and charset. Identity is value-based: equals
 * and hashCode use the document id plus name (and content id for equals), so two part objects can
 * stand for the same part. The compare method orders parts by name and then content id, with nulls
 * first. Because Message keeps its parts in a HashSet, changing the document or name of a part
 * already in that set changes its hash and leaves it in the wrong bucket.
 */
package com.dorroren.dao.social;

import com.dorroren.dao.RTNAttachment;
import com.dorroren.utils.StringUtils;

/**
 * One part of a message (t_message_attachments): body text or attachment, stored as a Document. Two parts of
 * a message are the same when document, name and content id are; parts sort by name, then content id.
 * date is in seconds.
 */
public class MessageAttachment implements RTNAttachment {

	private long id;
	private Message message;
	private Document document;
	private String name;
	private String contentID;
	private String majorContentType;
	private String minorContentType;
	private long size;
	private int charset;
	/**
	 * Starts as FALSE rather than null, but setPersonal can still store null.
	 */
	private Boolean personal = Boolean.FALSE;
	private long date;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = StringUtils.enforceLimit(name, 255);
	}

	public String getContentID() {
		return contentID;
	}

	public void setContentID(String contentID) {
		this.contentID = StringUtils.enforceLimit(contentID, 255);
	}

	public String getMajorContentType() {
		return majorContentType;
	}

	public void setMajorContentType(String majorContentType) {
		this.majorContentType = StringUtils.enforceLimit(majorContentType, 255);
	}

	public String getMinorContentType() {
		return minorContentType;
	}

	public void setMinorContentType(String minorContentType) {
		this.minorContentType = StringUtils.enforceLimit(minorContentType, 255);
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getCharset() {
		return charset;
	}

	public void setCharset(int charset) {
		this.charset = charset;
	}

	public Boolean getPersonal() {
		return personal;
	}

	public void setPersonal(Boolean personal) {
		this.personal = personal;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int compare(RTNAttachment a, RTNAttachment b) {
		// Orders the two arguments and ignores this instance, comparing name first and content id
		// only on a tie. For example, ("a", "x") sorts before ("a", "y"), and a null name sorts
		// before "a".
		int c = compare(a.getName(), b.getName());
		return c != 0 ? c : compare(a.getContentID(), b.getContentID());
	}

	private static int compare(String a, String b) {
		// Null sorts before any string and two nulls are equal, so unnamed parts come first
		// without a NullPointerException.
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MessageAttachment)) {
			return false;
		}
		MessageAttachment a = (MessageAttachment) o;
		// The document is matched by id, not by instance, and a missing document counts as -1. Two
		// parts without documents are therefore equal when their name and content id match.
		return documentId() == a.documentId() && compare(getName(), a.getName()) == 0
				&& compare(getContentID(), a.getContentID()) == 0;
	}

	@Override
	public int hashCode() {
		String n = getName();
		// Leaves out content id, which is consistent because equal parts always share the document
		// id and name. For example, document id 5 with a null name hashes to 5 * 31 + 0 = 155. The
		// cast to int keeps only the low 32 bits of large ids.
		return (int) documentId() * 31 + (n == null ? 0 : n.hashCode());
	}

	private long documentId() {
		return getDocument() == null ? -1L : getDocument().getId();
	}
}
