package com.dorroren.cfg.model.stats;

import java.io.Serializable;

/**
 * Only identity equality comes from Object. Two increments with identical counts and times both
 * stay in a run's HashSet.
 */
public class MailboxRunIncrements implements Serializable {
	/**
	 * Changing this value makes previously serialized increments unreadable through Java
	 * deserialization.
	 */
	private static final long serialVersionUID = 5803694543028144535L;
	
	/**
	 * Stays 0 until setMailboxRunIncrementId is called, because the constructors leave it unset.
	 */
	private long mailboxRunIncrementId;
	private MailboxRuns mailboxRun;
	private long messagesProcessed;
	private long messagesArchived;
	private long archivedSize;
	private long startTime;
	private long endTime;

	public MailboxRunIncrements() {}

	/**
	 * Values are stored exactly as given. Nothing ties messagesArchived to messagesProcessed or
	 * requires endTime to be at or after startTime. Four longs follow the run, so swapping two of
	 * them still compiles.
	 */
	public MailboxRunIncrements(MailboxRuns mailboxRun,long messagesProcessed,
	long messagesArchived,long archivedSize,long startTime, long endTime) {
		this.mailboxRun = mailboxRun;
		this.messagesProcessed = messagesProcessed;
		this.messagesArchived = messagesArchived;
		this.archivedSize = archivedSize;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Get the mailboxRunIncrementId.
	 *
	 * @return mailboxRunIncrementId
	 */
	public long getMailboxRunIncrementId() {
		return mailboxRunIncrementId;
	}

	/**
	 * Set the mailboxRunIncrementId to the specified value.
	 *
	 * @param mailboxRunIncrementId the new mailboxRunIncrementId
	 */
	public void setMailboxRunIncrementId(long mailboxRunIncrementId) {
		this.mailboxRunIncrementId = mailboxRunIncrementId;
	}

	/**
	 * Get the mailboxRun.
	 *
	 * @return mailboxRun
	 */
	public MailboxRuns getMailboxRun() {
		return mailboxRun;
	}

	/**
	 * Set the mailboxRun to the specified value.
	 *
	 * @param mailboxRun the new mailboxRun
	 */
	public void setMailboxRun(MailboxRuns mailboxRun) {
		this.mailboxRun = mailboxRun;
	}

	/**
	 * Get the messagesProcessed.
	 *
	 * @return messagesProcessed
	 */
	public long getMessagesProcessed() {
		return messagesProcessed;
	}

	/**
	 * Set the messagesProcessed to the specified value.
	 *
	 * @param messagesProcessed the new messagesProcessed
	 */
	public void setMessagesProcessed(long messagesProcessed) {
		this.messagesProcessed = messagesProcessed;
	}

	/**
	 * Get the messagesArchived.
	 *
	 * @return messagesArchived
	 */
	public long getMessagesArchived() {
		return messagesArchived;
	}

	/**
	 * Set the messagesArchived to the specified value.
	 *
	 * @param messagesArchived the new messagesArchived
	 */
	public void setMessagesArchived(long messagesArchived) {
		this.messagesArchived = messagesArchived;
	}

	/**
	 * Get the archivedSize.
	 *
	 * @return archivedSize
	 */
	public long getArchivedSize() {
		return archivedSize;
	}

	/**
	 * Set the archivedSize to the specified value.
	 *
	 * @param archivedSize the new archivedSize
	 */
	public void setArchivedSize(long archivedSize) {
		this.archivedSize = archivedSize;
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
}
