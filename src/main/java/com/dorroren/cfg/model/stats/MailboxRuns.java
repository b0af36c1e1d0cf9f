package com.dorroren.cfg.model.stats;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A run owns two child sets, and each child points back through its own mailboxRun field. Adding a
 * child to a set does not set that back reference, so callers keep both sides in step.
 */
public class MailboxRuns implements Serializable {
	private static final long serialVersionUID = 4048727106147547483L;
	
	private long mailboxRunId;
	private JobRuns jobrun;
	private AddressBookCache addressBookCache;
	private long startTime;
	private long endTime;
	/**
	 * Both sets start empty, so a newly built run returns sets rather than null from its getters.
	 */
	private Set<MailboxRunErrors> mailboxRunErrors = new HashSet<MailboxRunErrors>(0);
	private Set<MailboxRunIncrements> mailboxRunIncrements = new HashSet<MailboxRunIncrements>(0);
	
	public MailboxRuns() {}
	
	/**
	 * Leaves jobrun and addressBookCache null and endTime 0.
	 */
	public MailboxRuns(long startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * endTime stays 0 and both child sets stay empty.
	 */
	public MailboxRuns(long startTime,JobRuns jobRun,AddressBookCache addressBookCache) {
		this.startTime = startTime;
		jobrun = jobRun;
		this.addressBookCache = addressBookCache;
	}
	
	/**
	 * The sets are kept by reference, not copied. Passing null makes the matching getter return
	 * null.
	 */
	public MailboxRuns(JobRuns jobrun,AddressBookCache addressBookCache, long startTime, long endTime,Set<MailboxRunErrors> mailboxRunErrors, Set<MailboxRunIncrements> mailboxRunIncrements) {
		this.jobrun = jobrun;
		this.addressBookCache = addressBookCache;
		this.startTime = startTime;
		this.endTime = endTime;
		this.mailboxRunErrors = mailboxRunErrors;
		this.mailboxRunIncrements = mailboxRunIncrements;
	}
	
	/**
	 * Get the mailboxRunId.
	 *
	 * @return mailboxRunId
	 */
	public long getMailboxRunId() {
		return mailboxRunId;
	}

	/**
	 * Set the mailboxRunId to the specified value.
	 *
	 * @param mailboxRunId the new mailboxRunId
	 */
	public void setMailboxRunId(long mailboxRunId) {
		this.mailboxRunId = mailboxRunId;
	}

	/**
	 * Get the jobRun.
	 *
	 * @return jobRun
	 */
	public JobRuns getJobRun() {
		return jobrun;
	}

	/**
	 * Set the jobRun to the specified value.
	 *
	 * @param jobRun the new jobRun
	 */
	public void setJobRun(JobRuns jobRun) {
		this.jobrun = jobRun;
	}

	/**
	 * Get the addressBookCache.
	 *
	 * @return addressBookCache
	 */
	public AddressBookCache getAddressBookCache() {
		return addressBookCache;
	}

	/**
	 * Set the addressBookCache to the specified value.
	 *
	 * @param addressBook the new addressBookCache
	 */
	public void setAddressBookCache(AddressBookCache addressBook) {
		this.addressBookCache = addressBook;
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
	 * Get the mailboxRunErrors.
	 *
	 * @return mailboxRunErrors
	 */
	public Set<MailboxRunErrors> getMailboxRunErrors() {
		// Returns the live set, so a caller's adds and removes change this run directly.
		return mailboxRunErrors;
	}

	/**
	 * Set the mailboxRunErrors to the specified value.
	 *
	 * @param mailboxRunErrors the new mailboxRunErrors
	 */
	public void setMailboxRunErrors(Set<MailboxRunErrors> mailboxRunErrors) {
		this.mailboxRunErrors = mailboxRunErrors;
	}

	/**
	 * Get the mailboxRunIncrements.
	 *
	 * @return mailboxRunIncrements
	 */
	public Set<MailboxRunIncrements> getMailboxRunIncrements() {
		// Returns the live set, in the same way as getMailboxRunErrors.
		return mailboxRunIncrements;
	}

	/**
	 * Set the mailboxRunIncrements to the specified value.
	 *
	 * @param mailboxRunIncrements the new mailboxRunIncrements
	 */
	public void setMailboxRunIncrements(Set<MailboxRunIncrements> mailboxRunIncrements) {
		this.mailboxRunIncrements = mailboxRunIncrements;
	}
}
