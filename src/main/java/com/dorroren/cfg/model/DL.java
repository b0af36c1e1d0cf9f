/*
 * Models a distribution list with an id, a list id, a name, a type, cache and store times, an
 * owning PostOffice and a set of DlMember entries. Members are meant to be added through
 * addMember, which keeps both sides linked. setMembers replaces the set without touching any
 * member's back-reference.
 */
package com.dorroren.cfg.model;

import java.util.HashSet;
import java.util.Set;

public class DL {

    private long id;

    private String dlId = " ";

    private String name = " ";

    private int type = 0;

    private long cacheTime = 0;

    private long storeTime = 0;

    private PostOffice postOffice;

    /**
     * Stays null until the first addMember or setMembers call, so callers of getMembers must
     * handle null.
     */
    private Set<DlMember> members;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return com.dorroren.dao.DAOUtils.safeGet(name);
    }

    public void setName(String name) {
        this.name = com.dorroren.dao.DAOUtils.safeSet(name, 128);
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(long time) {
        this.cacheTime = time;
    }

    public long getStoreTime() {
        return storeTime;
    }

    public void setStoreTime(long time) {
        this.storeTime = time;
    }

    public Set<DlMember> getMembers() {
        return members;
    }

    public void setMembers(Set<DlMember> members) {
        this.members = members;
    }

    /**
     * Creates the HashSet lazily, adds the member, then points the member back at this list.
     * DlMember does not override equals or hashCode, so only the very same instance counts as a
     * duplicate. A null member is added to the set and then throws NullPointerException at setDl.
     */
    public void addMember(DlMember member) {
        if (this.getMembers() == null) {
            this.members = new HashSet<DlMember>();
        }
        this.getMembers().add(member);
        member.setDl(this);
    }

    public PostOffice getPostOffice() {
        return postOffice;
    }

    public void setPostOffice(PostOffice postOffice) {
        this.postOffice = postOffice;
    }

    /**
     * Name, list id and type are not printed; the post office and members are appended through
     * their own toString methods, and each member prints its AddressBook in full.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("[");
        sb.append("id=");
        sb.append(this.getId());
        sb.append(",");
        sb.append("cacheTime=");
        sb.append(this.getCacheTime());
        sb.append(",");
        sb.append("storeTime=");
        sb.append(this.getStoreTime());

        if (this.getPostOffice() != null) {
            sb.append(",");
            sb.append("PostOffice=");
            sb.append(this.getPostOffice());
        }

        if (this.getMembers() != null) {
            sb.append(",");
            sb.append("Members=");
            sb.append(this.getMembers());
        }

        sb.append("]");

        return sb.toString();
    }

    public String getDlId() {
        return com.dorroren.dao.DAOUtils.safeGet(dlId);
    }

    public void setDlId(String dlId) {
        this.dlId = com.dorroren.dao.DAOUtils.safeSet(dlId, 64);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
