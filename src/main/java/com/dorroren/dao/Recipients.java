package com.dorroren.dao;

/**
 * A recipient row of a 2.x email (table t_recipients). Types 100-102 are deprecated uuid entries and 200 is
 * the sender's uuid.
 */
public class Recipients {

	private long id;
	private Email email;
	private String recipientMail;
	private String recipientDisplay;
	/**
	 * Type 200 marks the sender's uuid row and 100-102 deprecated uuid entries, so code reading
	 * actual recipients has to tell these rows apart.
	 */
	private int type;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Email getEmail() {
		return email;
	}

	public void setEmail(Email email) {
		this.email = email;
	}

	public String getRecipientMail() {
		return recipientMail;
	}

	public void setRecipientMail(String recipientMail) {
		this.recipientMail = recipientMail;
	}

	public String getRecipientDisplay() {
		return recipientDisplay;
	}

	public void setRecipientDisplay(String recipientDisplay) {
		this.recipientDisplay = recipientDisplay;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
