/*
 * Top-level statistics for one job run: job identity and type, begin and end times, stored totals
 * and counters, plus run errors and the archivers that took part. Archivers are held in a map
 * keyed by String, and each Archiver points back to its Run through its own field. Adding to the
 * map and setting that back-reference are therefore separate steps. All totals are plain stored
 * values; nothing here sums them from the archivers or mailboxes.
 */
package com.dorroren.dao.stats;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Run {

    private long id;
    private Date timestamp;
    private String jobId;
    private String jobname;
    /**
     * Begin and end times are stored as Long, not Date, and either may be null. No ordering
     * between them is enforced here.
     */
    private Long begintime;
    private Long endtime;
    /**
     * The item total is a Long here, while the matching Archiver and Mailbox counters are Integer.
     */
    private Long totalitems;
    private Integer totalerror;
    private Integer totalmailboxes;
    private Integer jobtype;
    private Integer totalpostoffices;
    private Integer pocount;
    private Integer mbcount;
    private Set<Runerror> runerrors = new HashSet<Runerror>(0);
    /**
     * Keyed by String, so a put with an existing key replaces the earlier Archiver. Starts empty;
     * the full constructor or setArchivers swaps in the caller's map reference itself.
     */
    private Map<String,Archiver> archivers = new HashMap<String,Archiver>(0);

    public Run() {
    }

    public Run(long id) {
        this.id = id;
    }

    /**
     * Sets neither timestamp nor totalpostoffices, pocount and mbcount; those stay null until
     * their setters run.
     */
    public Run(long id, String jobId, String jobname, Long begintime, Long endtime, Long totalitems, Integer totalerror, Integer totalmailboxes, Integer jobtype, Set<Runerror> runerrors,
            Map<String,Archiver> archivers) {
        super();
        this.id = id;
        this.jobId = jobId;
        this.jobname = jobname;
        this.begintime = begintime;
        this.endtime = endtime;
        this.totalitems = totalitems;
        this.totalerror = totalerror;
        this.totalmailboxes = totalmailboxes;
        this.jobtype = jobtype;
        this.runerrors = runerrors;
        this.archivers = archivers;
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

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobname() {
        return jobname;
    }

    public void setJobname(String jobname) {
        this.jobname = jobname;
    }

    public Long getBegintime() {
        return begintime;
    }

    public void setBegintime(Long begintime) {
        this.begintime = begintime;
    }

    public Long getEndtime() {
        return endtime;
    }

    public void setEndtime(Long endtime) {
        this.endtime = endtime;
    }

    public Long getTotalitems() {
        return totalitems;
    }

    public void setTotalitems(Long totalitems) {
        this.totalitems = totalitems;
    }

    public Integer getTotalerror() {
        return totalerror;
    }

    public void setTotalerror(Integer totalerror) {
        this.totalerror = totalerror;
    }

    public Integer getTotalmailboxes() {
        return totalmailboxes;
    }

    public void setTotalmailboxes(Integer totalmailboxes) {
        this.totalmailboxes = totalmailboxes;
    }

    public Integer getJobtype() {
        return jobtype;
    }

    public void setJobtype(Integer jobtype) {
        this.jobtype = jobtype;
    }

    public Integer getTotalpostoffices() {
        return totalpostoffices;
    }

    public void setTotalpostoffices(Integer totalpostoffices) {
        this.totalpostoffices = totalpostoffices;
    }

    public Integer getPocount() {
        return pocount;
    }

    public void setPocount(Integer pocount) {
        this.pocount = pocount;
    }

    public Integer getMbcount() {
        return mbcount;
    }

    public void setMbcount(Integer mbcount) {
        this.mbcount = mbcount;
    }

    public Set<Runerror> getRunerrors() {
        return runerrors;
    }

    public void setRunerrors(Set<Runerror> runerrors) {
        this.runerrors = runerrors;
    }

    public Map<String,Archiver> getArchivers() {
        return archivers;
    }

    public void setArchivers(Map<String,Archiver> archivers) {
        this.archivers = archivers;
    }

}
