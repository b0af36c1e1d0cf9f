/*
 * Records per-mailbox statistics under an Archiver: identifiers, item and error counts, a
 * completion value, a user id, and a set of Errordetail entries. The archiver field is the
 * back-reference for Archiver's mailbox set. Assigning it does not add this mailbox to that set,
 * so callers must update both sides together.
 */
package com.dorroren.dao.stats;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Mailbox {

    private long id;
    private Date timestamp;

    private Archiver archiver;
    private String guid;
    private Integer totalitems;
    private Integer totalerrors;
    private String poId;
    private String domainName;
    /**
     * Kept as an Integer rather than a boolean, so it is null until set. The values it takes are
     * up to callers.
     */
    private Integer completed;
    
    private String userId;

    /**
     * Begins empty. The full constructor and setErrordetails store the caller's set reference
     * itself, and getErrordetails hands back that same live set.
     */
    private Set<Errordetail> errordetails = new HashSet<Errordetail>(0);

    public Mailbox() {
    }

    public Mailbox(long id) {
        this.id = id;
    }

    /**
     * Leaves timestamp and userId null; they can only be filled through their setters.
     */
    public Mailbox(long id, Archiver archiver, String guid, Integer totalitems, Integer totalerrors, String poId, String domainName, Integer completed, Set<Errordetail> errordetails) {
        super();
        this.id = id;
        this.archiver = archiver;
        this.guid = guid;
        this.totalitems = totalitems;
        this.totalerrors = totalerrors;
        this.poId = poId;
        this.domainName = domainName;
        this.completed = completed;
        this.errordetails = errordetails;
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

    public Archiver getArchiver() {
        return archiver;
    }

    public void setArchiver(Archiver archiver) {
        this.archiver = archiver;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Integer getTotalitems() {
        return totalitems;
    }

    public void setTotalitems(Integer totalitems) {
        this.totalitems = totalitems;
    }

    public Integer getTotalerrors() {
        return totalerrors;
    }

    public void setTotalerrors(Integer totalerrors) {
        this.totalerrors = totalerrors;
    }

    public String getPoId() {
        return poId;
    }

    public void setPoId(String poId) {
        this.poId = poId;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public Integer getCompleted() {
        return completed;
    }

    public void setCompleted(Integer completed) {
        this.completed = completed;
    }

    public Set<Errordetail> getErrordetails() {
        return errordetails;
    }

    public void setErrordetails(Set<Errordetail> errordetails) {
        this.errordetails = errordetails;
    }

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
