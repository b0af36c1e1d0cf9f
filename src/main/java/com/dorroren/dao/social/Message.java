/*
 * Models a stored message and its links: one parent (a folder or a message), the uuid owner, and
 * sets of attachments, properties, recipient rows, tags and child messages. The boolean flags do
 * not have fields of their own. Each flag reads or writes a single bit of the short state through
 * getFlag and setFlag, so setState replaces every flag at once. Free-text fields are limited to
 * 255 characters when set. getParentContainer and setParentContainer keep the folder and
 * parent-message links consistent, and getRecipients derives an address set from the recipient
 * rows.
 */
package com.dorroren.dao.social;

import com.dorroren.dao.RTNAddress;
import com.dorroren.dao.RTNAttachment;
import com.dorroren.dao.RTNContainer;
import com.dorroren.dao.RTNID;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.RTNProperty;
import com.dorroren.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * A stored message (t_message). A top message lives in a folder, a forwarded/attached message below its
 * parent message. name is the subject; times are in seconds. The flags (read, deleted, litigation hold,
 * needs index update, tagged, confidential, HTML subject, has attachments, modified) are bits of state
 * (f_state).
 */
public class Message implements RTNMessage {

	/**
	 * Returned by getType to distinguish messages from folders, whose TYPE is 1.
	 */
	public static final int TYPE = 2;

	/**
	 * Each flag is a distinct power of two so that flags can be combined in state. For example, a
	 * read message with attachments has state 1 | 128 = 129. The highest bit, 256, still fits in a
	 * short.
	 */
	private static final int READ = 1;
	private static final int DELETED = 2;
	private static final int LITIGATION_HOLD = 4;
	private static final int UPDATE = 8;
	private static final int HAS_TAG = 16;
	private static final int CONFIDENTIAL = 32;
	private static final int SUBJECT_HTML = 64;
	private static final int HAS_ATTACHMENTS = 128;
	private static final int MODIFIED = 256;

	private long messageID;
	private long version;
	private Folder parentFolder;
	private Message parentMessage;
	private UUIDMapping uuidMapping;
	/**
	 * Holds every flag bit. It is persisted as one value, so adding a flag means picking an unused
	 * power of two that stays below the short range.
	 */
	private short state;
	private short indexed;
	private String naturalId;
	private long naturalIdH;
	private String name;
	private int subtype;
	private short boxType;
	private String senderDisplay;
	private String sender;
	private String thread;
	private long created;
	private long delivered;
	private long begin;
	private long end;
	private long stored;
	private long expire;
	private long relevantDate;
	/**
	 * Every collection starts empty, so its getter returns a live, non-null set unless a setter
	 * was passed null. Callers add to the returned set directly.
	 */
	private Set<RTNAttachment> attachments = new HashSet<RTNAttachment>();
	private Set<RTNProperty> properties = new HashSet<RTNProperty>();
	private Set<MessageRecipient> messageRecipients = new HashSet<MessageRecipient>();
	private Set<MessageTag> messageTags = new HashSet<MessageTag>();
	private Set<RTNMessage> childMessages = new HashSet<RTNMessage>();

	public long getMessageID() {
		return messageID;
	}

	public void setMessageID(long messageID) {
		this.messageID = messageID;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public Folder getParentFolder() {
		return parentFolder;
	}

	public void setParentFolder(Folder parentFolder) {
		this.parentFolder = parentFolder;
	}

	public Message getParentMessage() {
		return parentMessage;
	}

	public void setParentMessage(Message parentMessage) {
		this.parentMessage = parentMessage;
	}

	public UUIDMapping getUUIDMapping() {
		return uuidMapping;
	}

	public void setUUIDMapping(UUIDMapping uuidMapping) {
		this.uuidMapping = uuidMapping;
	}

	public short getState() {
		return state;
	}

	public void setState(short state) {
		this.state = state;
	}

	/**
	 * Tests only the given bit. With state 129, READ (1) is on and DELETED (2) is off.
	 */
	private boolean getFlag(int flag) {
		return (state & flag) != 0;
	}

	private void setFlag(int flag, boolean on) {
		// Sets the bit with OR or clears it with AND NOT, leaving the other bits alone. For
		// example, state 129 with setRead(false) becomes 129 & ~1 = 128. The cast back to short is
		// needed because the bit operations produce an int.
		state = (short) (on ? (state | flag) : (state & ~flag));
	}

	public boolean isRead() {
		return getFlag(READ);
	}

	public void setRead(boolean read) {
		setFlag(READ, read);
	}

	public boolean isDeleted() {
		return getFlag(DELETED);
	}

	public void setDeleted(boolean deleted) {
		setFlag(DELETED, deleted);
	}

	public boolean isLitigationHold() {
		return getFlag(LITIGATION_HOLD);
	}

	public void setLitigationHold(boolean litigationHold) {
		setFlag(LITIGATION_HOLD, litigationHold);
	}

	public boolean isUpdate() {
		return getFlag(UPDATE);
	}

	public void setUpdate(boolean update) {
		setFlag(UPDATE, update);
	}

	public boolean isHasTag() {
		return getFlag(HAS_TAG);
	}

	public void setHasTag(boolean hasTag) {
		setFlag(HAS_TAG, hasTag);
	}

	public boolean isConfidential() {
		return getFlag(CONFIDENTIAL);
	}

	public void setConfidential(boolean confidential) {
		setFlag(CONFIDENTIAL, confidential);
	}

	public boolean isSubjectHTML() {
		return getFlag(SUBJECT_HTML);
	}

	public void setSubjectHTML(boolean subjectHTML) {
		setFlag(SUBJECT_HTML, subjectHTML);
	}

	/**
	 * Only whether the count is above zero is kept: 3 sets HAS_ATTACHMENTS, and 0 or a negative
	 * value clears it. The count itself is not stored and cannot be read back.
	 */
	public void setAttachmentCount(int attachmentCount) {
		setFlag(HAS_ATTACHMENTS, attachmentCount > 0);
	}

	/**
	 * Exposes the MODIFIED bit as an int, 1 or 0.
	 */
	public int getModified() {
		return getFlag(MODIFIED) ? 1 : 0;
	}

	public void setModified(int modified) {
		// Any nonzero value sets the bit, so setModified(5) followed by getModified() returns 1.
		setFlag(MODIFIED, modified != 0);
	}

	public short getIndexed() {
		return indexed;
	}

	public void setIndexed(short indexed) {
		this.indexed = indexed;
	}

	public String getNaturalId() {
		return naturalId;
	}

	public void setNaturalId(String naturalId) {
		this.naturalId = StringUtils.enforceLimit(naturalId, 255);
	}

	public long getNaturalIdH() {
		return naturalIdH;
	}

	public void setNaturalIdH(long naturalIdH) {
		this.naturalIdH = naturalIdH;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = StringUtils.enforceLimit(name, 255);
	}

	public int getSubtype() {
		return subtype;
	}

	public void setSubtype(int subtype) {
		this.subtype = subtype;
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
		this.senderDisplay = StringUtils.enforceLimit(senderDisplay, 255);
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = StringUtils.enforceLimit(sender, 255);
	}

	/**
	 * The part of the sender address after the '@', or "" without one.
	 */
	public String getSenderDomain() {
		String s = getSender();
		int at = s == null ? -1 : s.lastIndexOf('@');
		return at < 0 ? "" : s.substring(at + 1);
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = StringUtils.enforceLimit(thread, 255);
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

	public long getRelevantDate() {
		return relevantDate;
	}

	public void setRelevantDate(long relevantDate) {
		this.relevantDate = relevantDate;
	}

	public Set<RTNAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(Set<RTNAttachment> attachments) {
		this.attachments = attachments;
	}

	public Set<RTNProperty> getProperties() {
		return properties;
	}

	public void setProperties(Set<RTNProperty> properties) {
		this.properties = properties;
	}

	public Set<MessageRecipient> getMessageRecipients() {
		return messageRecipients;
	}

	public void setMessageRecipients(Set<MessageRecipient> messageRecipients) {
		this.messageRecipients = messageRecipients;
	}

	public Set<MessageTag> getMessageTags() {
		return messageTags;
	}

	public void setMessageTags(Set<MessageTag> messageTags) {
		this.messageTags = messageTags;
	}

	public Set<RTNMessage> getChildMessages() {
		return childMessages;
	}

	public void setChildMessages(Set<RTNMessage> childMessages) {
		this.childMessages = childMessages;
	}

	/**
	 * The recipients of this message's recipient rows.
	 */
	public Set<RTNAddress> getRecipients() {
		// Builds a new set on each call, so adding to or removing from it does not change
		// messageRecipients. Rows with no recipient are skipped. Rows pointing to recipients with
		// the same mail, display and uuid collapse into one entry through Recipient.equals.
		Set<RTNAddress> result = new HashSet<RTNAddress>();
		for (MessageRecipient mr : getMessageRecipients()) {
			if (mr.getRecipient() != null) {
				result.add(mr.getRecipient());
			}
		}
		return result;
	}

	public RTNID getObjectId() {
		return new RTNID(getMessageID());
	}

	/**
	 * The parent message, or for a top message its folder.
	 */
	public RTNContainer getParentContainer() {
		// The parent message takes precedence. A top-level message returns its folder, and a
		// message with neither link returns null.
		return getParentMessage() != null ? getParentMessage() : getParentFolder();
	}

	/**
	 * Puts this message below a message or into a folder (null: neither).
	 */
	public void setParentContainer(RTNContainer parent) {
		// Keeps at most one of the two parent links set by clearing the other one. Null goes to
		// the else branch and clears both links. Any container other than a Message or Folder
		// fails the Folder cast with ClassCastException.
		if (parent instanceof Message) {
			setParentMessage((Message) parent);
			setParentFolder(null);
		} else {
			setParentFolder((Folder) parent);
			setParentMessage(null);
		}
	}

	public int getType() {
		return TYPE;
	}

	@Override
	public String toString() {
		return "Message [messageID=" + messageID + ", naturalId=" + naturalId + ", subtype=" + subtype + ", name="
				+ name + "]";
	}
}
