/*
 * Models a pooled recipient with mail address, display name and uuid mapping. Equality is by
 * value, so one pooled row can match the same address on many messages. The address fields are
 * limited to 255 characters when set.
 */
package com.dorroren.dao.social;

import com.dorroren.dao.RTNAddress;
import com.dorroren.utils.StringUtils;

/**
 * A pooled recipient (t_recipient): mail address, display name and uuid, shared by all messages sent to
 * it. Two recipients are equal when mail, display and uuid are. referenceCount is kept by the database.
 */
public class Recipient implements RTNAddress {

	private long recipientID;
	private String recipientMail;
	private String recipientDisplay;
	private UUIDMapping uuidMapping;
	private long referenceCount;

	public long getRecipientID() {
		return recipientID;
	}

	/**
	 * Takes a boxed Long so that a null id reads back as 0 from getRecipientID.
	 */
	public void setRecipientID(Long recipientID) {
		this.recipientID = recipientID == null ? 0L : recipientID.longValue();
	}

	public String getRecipientMail() {
		return recipientMail;
	}

	public void setRecipientMail(String recipientMail) {
		this.recipientMail = StringUtils.enforceLimit(recipientMail, 255);
	}

	public String getRecipientDisplay() {
		return recipientDisplay;
	}

	public void setRecipientDisplay(String recipientDisplay) {
		this.recipientDisplay = StringUtils.enforceLimit(recipientDisplay, 255);
	}

	public UUIDMapping getUUIDMapping() {
		return uuidMapping;
	}

	public void setUUIDMapping(UUIDMapping uuidMapping) {
		this.uuidMapping = uuidMapping;
	}

	public String getUuid() {
		// Returns null when no mapping is attached, and otherwise the mapping's uuid string.
		return uuidMapping == null ? null : uuidMapping.getUuid();
	}

	public long getReferenceCount() {
		return referenceCount;
	}

	public void setReferenceCount(long referenceCount) {
		this.referenceCount = referenceCount;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Recipient)) {
			return false;
		}
		Recipient r = (Recipient) o;
		// Compares mail, display and uuid as strings, treating two nulls as equal. Recipients with
		// different mapping objects but the same uuid string are therefore equal.
		return same(getRecipientMail(), r.getRecipientMail()) && same(getRecipientDisplay(), r.getRecipientDisplay())
				&& same(getUuid(), r.getUuid());
	}

	@Override
	public int hashCode() {
		String mail = getRecipientMail();
		String display = getRecipientDisplay();
		// Leaves out uuid, which stays consistent with equals because equal recipients always have
		// equal mail and display. For example, a null mail and display hash to 0. Recipients that
		// differ only by uuid share a hash value but are still unequal.
		return (mail == null ? 0 : mail.hashCode()) * 31 + (display == null ? 0 : display.hashCode());
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
