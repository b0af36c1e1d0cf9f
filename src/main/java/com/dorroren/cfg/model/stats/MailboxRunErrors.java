package com.dorroren.cfg.model.stats;

import java.io.Serializable;

/**
 * Entity class for MailboxRunErrors.
 */
public class MailboxRunErrors implements Serializable {
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize with
	 * an InvalidClassException.
	 */
	private static final long serialVersionUID = -5586254779975531824L;
	
	/**
	 * Stays 0 until setMailboxRunErrorId is called, because neither constructor assigns it.
	 */
	private long mailboxRunErrorId;
	/**
	 * No equals or hashCode is declared, so two entries with the same run and error are separate
	 * members of a run's HashSet.
	 */
	private MailboxRuns mailboxRun;
	private Errors error;
	private int occurrences;
	private long lastOccurrence;

	public MailboxRunErrors() {}

	/**
	 * Both references are kept as passed, null included. Any occurrences and lastOccurrence values
	 * are accepted.
	 */
	public MailboxRunErrors(MailboxRuns mailboxRun, Errors error, int occurrences, long lastOccurrence) {
		this.mailboxRun = mailboxRun;
		this.error = error;
		this.occurrences = occurrences;
		this.lastOccurrence = lastOccurrence;
	}

	/**
	 * Get the mailboxRunErrorId.
	 *
	 * @return mailboxRunErrorId
	 */
	public long getMailboxRunErrorId() {
		return mailboxRunErrorId;
	}

	/**
	 * Set the mailboxRunErrorId to the specified value.
	 *
	 * @param mailboxRunErrorId the new mailboxRunErrorId
	 */
	public void setMailboxRunErrorId(long mailboxRunErrorId) {
		this.mailboxRunErrorId = mailboxRunErrorId;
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
	 * Get the error.
	 *
	 * @return error
	 */
	public Errors getError() {
		return error;
	}

	/**
	 * Set the error to the specified value.
	 *
	 * @param error the new error
	 */
	public void setError(Errors error) {
		this.error = error;
	}

	/**
	 * Get the occurrences.
	 *
	 * @return occurrences
	 */
	public int getOccurrences() {
		return occurrences;
	}

	/**
	 * Set the occurrences to the specified value.
	 *
	 * @param occurrences the new occurrences
	 */
	public void setOccurrences(int occurrences) {
		this.occurrences = occurrences;
	}

	/**
	 * Get the lastOccurrence.
	 *
	 * @return lastOccurrence
	 */
	public long getLastOccurrence() {
		return lastOccurrence;
	}

	/**
	 * Set the lastOccurrence to the specified value.
	 *
	 * @param lastOccurrence the new lastOccurrence
	 */
	public void setLastOccurrence(long lastOccurrence) {
		this.lastOccurrence = lastOccurrence;
	}
}
