/*
 * Holds the mail settings as values fixed in the constructor. The getters return them as stored,
 * and no host, port or recipient splitting happens in this class.
 */
package com.dorroren.utils;

/**
 * The SMTP server ("host" or "host:port"), recipients (separated by ',' or ';'), sender and login used to mail the
 * administrator.
 */
public class SMTPParams {

	private final String mailServer;
	private final String recipients;
	private final String from;
	private final String smtpUser;
	private final String smtpPassword;

	public SMTPParams(String mailServer, String recipients, String from, String smtpUser, String smtpPassword) {
		this.mailServer = mailServer;
		this.recipients = recipients;
		this.from = from;
		this.smtpUser = smtpUser;
		this.smtpPassword = smtpPassword;
	}

	public String getMailServer() {
		return mailServer;
	}

	public String getRecipients() {
		return recipients;
	}

	public String getFrom() {
		return from;
	}

	public String getSmtpUser() {
		return smtpUser;
	}

	public String getSmtpPassword() {
		return smtpPassword;
	}

	@Override
	public String toString() {
		// The password is left out, so logging this object does not print it.
		return "SMTPParams [mailServer=" + mailServer + ", recipients=" + recipients + ", from=" + from
				+ ", smtpUser=" + smtpUser + "]";
	}
}
