/*
 * Links one Message to one pooled Recipient with an int recipient type, and Message.getRecipients
 * collects these rows into addresses.
 */
package com.dorroren.dao.social;

/**
 * A recipient of a message (t_message_recipients) with the recipient type (to, cc, bcc, ...).
 */
public class MessageRecipient {

	private long id;
	private Message message;
	/**
	 * May be null, and Message.getRecipients skips rows where it is.
	 */
	private Recipient recipient;
	private int type;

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

	public Recipient getRecipient() {
		return recipient;
	}

	public void setRecipient(Recipient recipient) {
		this.recipient = recipient;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
