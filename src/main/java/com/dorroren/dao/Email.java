/*
 * Carries the per-message data of a 2.x email: ids, flags, sender, subject, several timestamps and
 * a set of Attachment rows. Each Attachment points to the LegacyDocument that holds its content
 * and adds a name, a content id, two content-type parts and a size. The email is linked to its
 * Node through node. Every field is a plain value with no normalization or checks, so null strings
 * and zero times pass through unchanged.
 */
package com.dorroren.dao;

import java.util.HashSet;
import java.util.Set;

/**
 * The email data of a 2.x message node (table Email, keyed by the node's id); its parts are the rows of
 * table attachment. Times are in seconds.
 */
public class Email {

	/**
	 * One row of the 2.x attachment table: a part of an email stored as a Document.
	 */
	public static class Attachment {

		/**
		 * The blob that holds this part's content; the attachment row only adds metadata on top of
		 * it.
		 */
		private LegacyDocument document;
		private String name;
		private String contentID;
		private String majorContentType;
		private String minorContentType;
		/**
		 * A long, so parts larger than the int range can be recorded.
		 */
		private long size;

		public LegacyDocument getDocument() {
			return document;
		}

		public void setDocument(LegacyDocument document) {
			this.document = document;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getContentID() {
			return contentID;
		}

		public void setContentID(String contentID) {
			this.contentID = contentID;
		}

		public String getMajorContentType() {
			return majorContentType;
		}

		public void setMajorContentType(String majorContentType) {
			this.majorContentType = majorContentType;
		}

		public String getMinorContentType() {
			return minorContentType;
		}

		public void setMinorContentType(String minorContentType) {
			this.minorContentType = minorContentType;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}
	}

	private long id;
	private Node node;
	private boolean read;
	/**
	 * Unlike read, this is a short, so it can hold more than two states.
	 */
	private short indexed;
	private String msgid;
	private String subject;
	/**
	 * Kept as a short, the same type RTNMessage.getBoxType returns.
	 */
	private short boxType;
	private String senderDisplay;
	private String sender;
	private long created;
	/**
	 * These six times (created, delivered, begin, end, stored, expire) are independent; nothing
	 * here checks their order, so, for example, a begin after its end is accepted.
	 */
	private long delivered;
	private long begin;
	private long end;
	/**
	 * Kept separately from the attachments set; nothing here updates it when the set changes, so a
	 * caller that changes one must set the other.
	 */
	private short attachmentCount;
	private long stored;
	private long expire;
	/**
	 * Starts empty; setAttachments replaces the set by reference.
	 */
	private Set<Attachment> attachments = new HashSet<Attachment>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public short getIndexed() {
		return indexed;
	}

	public void setIndexed(short indexed) {
		this.indexed = indexed;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public short getBoxType() {
		return boxType;
	}

	public void setBoxType(short boxType) {
		this.boxType = boxType;
	}

	public String getSenderDisplay() {
		return senderDisplay;
	}

	public void setSenderDisplay(String senderDisplay) {
		this.senderDisplay = senderDisplay;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getDelivered() {
		return delivered;
	}

	public void setDelivered(long delivered) {
		this.delivered = delivered;
	}

	public long getBegin() {
		return begin;
	}

	public void setBegin(long begin) {
		this.begin = begin;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public short getAttachmentCount() {
		return attachmentCount;
	}

	public void setAttachmentCount(short attachmentCount) {
		this.attachmentCount = attachmentCount;
	}

	public long getStored() {
		return stored;
	}

	public void setStored(long stored) {
		this.stored = stored;
	}

	public long getExpire() {
		return expire;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	public Set<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(Set<Attachment> attachments) {
		this.attachments = attachments;
	}
}
