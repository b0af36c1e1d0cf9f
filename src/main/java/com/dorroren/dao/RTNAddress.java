package com.dorroren.dao;

/**
 * A recipient address of a message.
 */
public interface RTNAddress {

	/**
	 * Display name and mail address come separately, and this interface only reads them.
	 */
	String getRecipientDisplay();

	String getRecipientMail();
}
