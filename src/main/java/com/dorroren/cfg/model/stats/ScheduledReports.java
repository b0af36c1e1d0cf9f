package com.dorroren.cfg.model.stats;

import static com.dorroren.dao.DAOUtils.safeGet;
import static com.dorroren.dao.DAOUtils.safeSet;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds a job's schedule, the report to produce, the mail settings and two child sets of
 * recipients and parameters. String fields pass through safeSet when written and safeGet when
 * read. Each child points back through its own scheduledReport field, and nothing here updates
 * that direction.
 */
public class ScheduledReports implements Serializable {
	/**
	 * Changing this value makes previously serialized reports fail to deserialize.
	 */
	private static final long serialVersionUID = 1687794685370184126L;
	
	private long scheduledReportsId;
	private String jobName = " ";
	private String jobGroupName = " ";
	private String scheduleName = " ";
	private String scheduleGroupName = " ";
	/**
	 * The expression is stored as text and not parsed here, so any string is accepted.
	 */
	private String cron = " "; // Cron string java.lang.String
	private String reportToGenerate = " ";
	private String reportOutputFormat = " ";
	/**
	 * Both times stay 0 until set, and no order between startTime and endTime is enforced.
	 */
	private long startTime; // date start time
	private long endTime; // scheduled end time
	private String subject = " ";
	private String mailServer = " ";
	private String sender = " ";
	private String authUserName = " ";
	/**
	 * getAuthPassword returns the stored value as it is. Only toString replaces it with asterisks.
	 */
	private String authPassword = " ";
	/**
	 * Both sets start empty, so a newly built report returns sets rather than null.
	 */
	private Set<ScheduledRecipients> scheduledRecipients = new HashSet<ScheduledRecipients>(0);
	private Set<ScheduledParameters> scheduledParameters = new HashSet<ScheduledParameters>(0);

	public ScheduledReports() {}

	/**
	 * This constructor takes no subject, mailServer, sender, authUserName or authPassword, so
	 * those stay a single space until their setters run. The two sets are kept by reference, null
	 * included.
	 */
	public ScheduledReports(String jobName, String jobGroupName, String scheduleName, String scheduleGroupName, String cron,
			String reportToGenerate, String reportOutputFormat, long startTime, long endTime,
			Set<ScheduledRecipients> scheduledRecipients, Set<ScheduledParameters> scheduledParameters) {
		this.jobName = safeSet(jobName);
		this.jobGroupName = safeSet(jobGroupName);
		this.scheduleName = safeSet(scheduleName);
		this.scheduleGroupName = safeSet(scheduleGroupName);
		this.cron = safeSet(cron);
		this.reportToGenerate = safeSet(reportToGenerate);
		this.reportOutputFormat = safeSet(reportOutputFormat);
		this.startTime = startTime;
		this.endTime = endTime;
		this.scheduledRecipients = scheduledRecipients;
		this.scheduledParameters = scheduledParameters;
	}

	
	/**
	 * Get the scheduledReportId.
	 *
	 * @return scheduledReportsId
	 */
	public long getScheduledReportId() {
		return scheduledReportsId;
	}

	/**
	 * Set the scheduledReportId to the specified value.
	 *
	 * @param scheduledReportsId the new scheduledReportId
	 */
	public void setScheduledReportId(long scheduledReportsId) {
		this.scheduledReportsId = scheduledReportsId;
	}

	/**
	 * Get the jobName.
	 *
	 * @return jobName
	 */
	public String getJobName() {
		return safeGet(jobName);
	}

	/**
	 * Set the jobName to the specified value.
	 *
	 * @param jobName the new jobName
	 */
	public void setJobName(String jobName) {
		this.jobName = safeSet(jobName);
	}

	/**
	 * Get the jobGroupName.
	 *
	 * @return jobGroupName
	 */
	public String getJobGroupName() {
		return safeGet(jobGroupName);
	}

	/**
	 * Set the jobGroupName to the specified value.
	 *
	 * @param jobGroupName the new jobGroupName
	 */
	public void setJobGroupName(String jobGroupName) {
		this.jobGroupName = safeSet(jobGroupName);
	}

	/**
	 * Get the scheduleName.
	 *
	 * @return scheduleName
	 */
	public String getScheduleName() {
		return safeGet(scheduleName);
	}

	/**
	 * Set the scheduleName to the specified value.
	 *
	 * @param scheduleName the new scheduleName
	 */
	public void setScheduleName(String scheduleName) {
		this.scheduleName = safeSet(scheduleName);
	}

	/**
	 * Get the scheduleGroupName.
	 *
	 * @return scheduleGroupName
	 */
	public String getScheduleGroupName() {
		return safeGet(scheduleGroupName);
	}

	/**
	 * Set the scheduleGroupName to the specified value.
	 *
	 * @param scheduleGroupName the new scheduleGroupName
	 */
	public void setScheduleGroupName(String scheduleGroupName) {
		this.scheduleGroupName = safeSet(scheduleGroupName);
	}

	/**
	 * Get the cron.
	 *
	 * @return cron
	 */
	public String getCron() {
		return safeGet(cron);
	}

	/**
	 * Set the cron to the specified value.
	 *
	 * @param cron the new cron
	 */
	public void setCron(String cron) {
		this.cron = safeSet(cron);
	}

	/**
	 * Get the startTime.
	 *
	 * @return startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Set the startTime to the specified value.
	 *
	 * @param startTime the new startTime
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Get the endTime.
	 *
	 * @return endTime
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * Set the endTime to the specified value.
	 *
	 * @param endTime the new endTime
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Get the subject.
	 *
	 * @return subject
	 */
	public String getSubject() {
		return safeGet(subject);
	}

	/**
	 * Set the subject to the specified value.
	 *
	 * @param jobName the new subject
	 */
	public void setSubject(String jobName) {
		this.subject = safeSet(jobName);
	}

	/**
	 * Get the mailServer.
	 *
	 * @return mailServer
	 */
	public String getMailServer() {
		return safeGet(mailServer);
	}

	/**
	 * Set the mailServer to the specified value.
	 *
	 * @param jobGroupName the new mailServer
	 */
	public void setMailServer(String jobGroupName) {
		this.mailServer = safeSet(jobGroupName);
	}

	/**
	 * Get the sender.
	 *
	 * @return sender
	 */
	public String getSender() {
		return safeGet(sender);
	}

	/**
	 * Set the sender to the specified value.
	 *
	 * @param scheduleName the new sender
	 */
	public void setSender(String scheduleName) {
		this.sender = safeSet(scheduleName);
	}

	/**
	 * Get the authUserName.
	 *
	 * @return authUserName
	 */
	public String getAuthUserName() {
		return safeGet(authUserName);
	}

	/**
	 * Set the authUserName to the specified value.
	 *
	 * @param scheduleGroupName the new authUserName
	 */
	public void setAuthUserName(String scheduleGroupName) {
		this.authUserName = safeSet(scheduleGroupName);
	}

	/**
	 * Get the authPassword.
	 *
	 * @return authPassword
	 */
	public String getAuthPassword() {
		return safeGet(authPassword);
	}

	/**
	 * Set the authPassword to the specified value.
	 *
	 * @param cron the new authPassword
	 */
	public void setAuthPassword(String cron) {
		this.authPassword = safeSet(cron);
	}

	/**
	 * Gives one "Label: value" line per field, with times as raw long numbers. reportToGenerate,
	 * reportOutputFormat and both child sets are not included.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Job Name: ").append(jobName).append("\n");
		sb.append("Job Group Name: ").append(jobGroupName).append("\n");
		sb.append("Schedule Name: ").append(scheduleName).append("\n");
		sb.append("Schedule Group Name: ").append(scheduleGroupName).append("\n");
		sb.append("Cron: ").append(cron).append("\n");
		sb.append("Start time: ").append(startTime).append("\n");
		sb.append("End time: ").append(endTime).append("\n");
		sb.append("Subject: ").append(subject).append("\n");
		sb.append("MailServer: ").append(mailServer).append("\n");
		sb.append("Sender: ").append(sender).append("\n");
		sb.append("Auth Username: ").append(authUserName).append("\n");
		// the password itself is never written out
		sb.append("Auth Password: ").append("********").append("\n");

		return sb.toString();
	}

	/**
	 * Get the scheduledRecipients.
	 *
	 * @return scheduledRecipients
	 */
	public Set<ScheduledRecipients> getScheduledRecipients() {
		// Returns the live set, so a caller's changes affect this report directly.
		return scheduledRecipients;
	}

	/**
	 * Set the scheduledRecipients to the specified value.
	 *
	 * @param scheduledRecipients the new scheduledRecipients
	 */
	public void setScheduledRecipients(Set<ScheduledRecipients> scheduledRecipients) {
		this.scheduledRecipients = scheduledRecipients;
	}

	/**
	 * Get the scheduledParameters.
	 *
	 * @return scheduledParameters
	 */
	public Set<ScheduledParameters> getScheduledParameters() {
		// Returns the live set, so a caller's changes affect this report directly.
		return scheduledParameters;
	}

	/**
	 * Set the scheduledParameters to the specified value.
	 *
	 * @param scheduledParameters the new scheduledParameters
	 */
	public void setScheduledParameters(Set<ScheduledParameters> scheduledParameters) {
		this.scheduledParameters = scheduledParameters;
	}

	/**
	 * Get the reportToGenerate.
	 *
	 * @return reportToGenerate
	 */
	public String getReportToGenerate() {
		return safeGet(reportToGenerate);
	}

	/**
	 * Set the reportToGenerate to the specified value.
	 *
	 * @param reportToGenerate the new reportToGenerate
	 */
	public void setReportToGenerate(String reportToGenerate) {
		this.reportToGenerate = safeSet(reportToGenerate);
	}

	/**
	 * Get the reportOutputFormat.
	 *
	 * @return reportOutputFormat
	 */
	public String getReportOutputFormat() {
		return safeGet(reportOutputFormat);
	}

	/**
	 * Set the reportOutputFormat to the specified value.
	 *
	 * @param reportOutputFormat the new reportOutputFormat
	 */
	public void setReportOutputFormat(String reportOutputFormat) {
		this.reportOutputFormat = safeSet(reportOutputFormat);
	}

}
