package com.dorroren.cfg.model.stats;

import static com.dorroren.dao.DAOUtils.safeGet;
import static com.dorroren.dao.DAOUtils.safeSet;

import java.io.Serializable;

/**
 * No equals or hashCode is declared, so the same address added twice to a report's set is kept as
 * two recipients.
 */
public class ScheduledRecipients implements Serializable {
	private static final long serialVersionUID = 1687794685370184126L;
	
	private long scheduledRecipientId;
	/**
	 * Starts as a single space until a value is set.
	 */
	private String emailAddress = " ";
	/**
	 * Setting this does not add the recipient to the report's scheduledRecipients set.
	 */
	private ScheduledReports scheduledReport;

	public ScheduledRecipients() {}

	public ScheduledRecipients(String emailAddress, ScheduledReports scheduledreport) {
		this.emailAddress = emailAddress;
		this.scheduledReport = scheduledreport;
	}

	
	/**
	 * Get the scheduledRecipientId.
	 *
	 * @return scheduledRecipientId
	 */
	public long getScheduledRecipientId() {
		return scheduledRecipientId;
	}

	/**
	 * Set the scheduledRecipientId to the specified value.
	 *
	 * @param scheduledReportsId the new scheduledRecipientId
	 */
	public void setScheduledRecipientId(long scheduledReportsId) {
		this.scheduledRecipientId = scheduledReportsId;
	}

	/**
	 * Get the emailAddress.
	 *
	 * @return emailAddress
	 */
	public String getEmailAddress() {
		return safeGet(emailAddress);
	}

	/**
	 * Set the emailAddress to the specified value.
	 *
	 * @param jobName the new emailAddress
	 */
	public void setEmailAddress(String jobName) {
		this.emailAddress = safeSet(jobName);
	}

	/**
	 * Writes a single line: "Email address: ", the value and a newline.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Email address: ").append(emailAddress).append("\n");
		return sb.toString();
	}


	/**
	 * Get the scheduledReport.
	 *
	 * @return scheduledReport
	 */
	public ScheduledReports getScheduledReport() {
		return scheduledReport;
	}

	/**
	 * Set the scheduledReport to the specified value.
	 *
	 * @param scheduledReport the new scheduledReport
	 */
	public void setScheduledReport(ScheduledReports scheduledReport) {
		this.scheduledReport = scheduledReport;
	}
}
