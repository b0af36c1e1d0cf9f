/*
 * Holds per-archiver statistics within a run: identity and host details, item, error and size
 * counters, and the last request number, mailbox and lastPo reached. It sits between Run and
 * Mailbox. It refers back to its Run and owns a set of Mailbox records, and each of those refers
 * back to an Archiver. Setters touch only one side of each link. To keep the object graph
 * consistent, callers must set both the back-reference and the containing collection themselves.
 */
package com.dorroren.dao.stats;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Archiver {

    private long id;
    private Date timestamp;
    private Run run;
    private String name;
    private String hostname;
    private String workerId;
    private Integer totalitems;
    private Integer totalerror;
    private Integer processedMb;
    private Integer lastRequestNo;
    private Long lastMailbox;
    private String lastPo;
    /**
     * Starts as an empty set so a new instance can take mailboxes at once. The full constructor
     * and setMailboxes replace it with the caller's own set reference. Passing null replaces it
     * with null.
     */
    private Set<Mailbox> mailboxes = new HashSet<Mailbox>(0);

    public Archiver() {
    }

    public Archiver(long id) {
        this.id = id;
    }

    /**
     * Sets every field except timestamp and lastPo, which stay null until their setters are
     * called.
     */
    public Archiver(long id, Run run, String name, String hostname, String workerId, Integer totalitems, Integer totalerror, Integer processedMb, Integer lastRequestNo, Long lastMailbox,
            Set<Mailbox> mailboxes) {
        super();
        this.id = id;
        this.run = run;
        this.name = name;
        this.hostname = hostname;
        this.workerId = workerId;
        this.totalitems = totalitems;
        this.totalerror = totalerror;
        this.processedMb = processedMb;
        this.lastRequestNo = lastRequestNo;
        this.lastMailbox = lastMailbox;
        this.mailboxes = mailboxes;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Run getRun() {
        return run;
    }

    public void setRun(Run run) {
        this.run = run;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getWorkerId() {
        return workerId;
    }

    public void setWorkerId(String workerId) {
        this.workerId = workerId;
    }

    public Integer getTotalitems() {
        return totalitems;
    }

    public void setTotalitems(Integer totalitems) {
        this.totalitems = totalitems;
    }

    public Integer getTotalerror() {
        return totalerror;
    }

    public void setTotalerror(Integer totalerror) {
        this.totalerror = totalerror;
    }

    public Integer getProcessedMb() {
        return processedMb;
    }

    public void setProcessedMb(Integer processedMb) {
        this.processedMb = processedMb;
    }

    public Integer getLastRequestNo() {
        return lastRequestNo;
    }

    public void setLastRequestNo(Integer lastRequestNo) {
        this.lastRequestNo = lastRequestNo;
    }

    public Long getLastMailbox() {
        return lastMailbox;
    }

    public void setLastMailbox(Long lastMailbox) {
        this.lastMailbox = lastMailbox;
    }

    /**
     * Returns the live set, so adding or removing through it changes this archiver's mailboxes
     * directly.
     */
    public Set<Mailbox> getMailboxes() {
        return mailboxes;
    }

    public void setMailboxes(Set<Mailbox> mailboxes) {
        this.mailboxes = mailboxes;
    }

	public void setLastPo(String lastPo) {
		this.lastPo = lastPo;
	}

	public String getLastPo() {
		return lastPo;
	}

}
