/*
 * Declares the read and write access the message tree needs on one stored message: its name,
 * natural id, subtype, sender data, several timestamps, indexing and confidentiality flags, and
 * its attachments, recipients, child messages and tags. It extends RTNContainer with a setter for
 * the parent, so a message can be moved under another container.
 */
package com.dorroren.dao;

import com.dorroren.dao.social.MessageTag;

import java.util.Set;

/**
 * A stored message (mail, appointment, note, ...) of the message tree. Times are in seconds.
 */
public interface RTNMessage extends RTNContainer {

	void setParentContainer(RTNContainer parent);

	String getName();

	void setName(String name);

	String getNaturalId();

	void setNaturalId(String naturalId);

	int getSubtype();

	void setSubtype(int subtype);

	short getBoxType();

	String getSender();

	String getSenderDisplay();

	String getSenderDomain();

	long getCreated();

	void setCreated(long created);

	long getDelivered();

	void setDelivered(long delivered);

	long getExpire();

	void setExpire(long expire);

	long getRelevantDate();

	void setRelevantDate(long relevantDate);

	long getStored();

	void setStored(long stored);

	short getIndexed();

	void setIndexed(short indexed);

	boolean isConfidential();

	void setConfidential(boolean confidential);

	/**
	 * Write-only here, like setUpdate; the interface offers no getter for either flag.
	 */
	void setHasTag(boolean hasTag);

	void setUpdate(boolean update);

	Set<RTNAttachment> getAttachments();

	Set<RTNAddress> getRecipients();

	Set<RTNMessage> getChildMessages();

	Set<MessageTag> getMessageTags();
}
