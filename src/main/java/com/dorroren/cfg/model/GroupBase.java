/*
 * Models a group identified by a string group id, with type and subtype integers and four child
 * sets: properties, uids, ACL rights and members. Each child set stays null until its add method
 * or setter is first used. The add methods create a HashSet on demand and set the child's group
 * back-reference. The plain setters replace the set and leave the children's links as they are.
 */
package com.dorroren.cfg.model;

import java.util.HashSet;
import java.util.Set;

public class GroupBase {

    private long id;

    private String groupId = " ";

    private int groupType = 0;

    private int groupSubType = 0;

    private Set<GroupProperty> properties;

    private Set<GroupUID> uids;

    private Set<GroupAclRight> acls;

    private Set<GroupMember> members;

    public GroupBase() {
    }

    /**
     * Only the group id is set; every child set is still null.
     */
    public GroupBase(String groupID) {
        this.setGroupId(groupID);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Prints the group id as NaturalId and the id, plus the properties set when present; uids,
     * ACLs and members are never printed.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("[");
        sb.append("NaturalId=");
        sb.append(this.getGroupId());
        sb.append(",");

        sb.append("id=");
        sb.append(this.getId());
        sb.append(",");

        if (this.getProperties() != null) {
            sb.append(",");
            sb.append("UserProperties=");
            sb.append(this.getProperties());
        }

        sb.append("]");

        return sb.toString();
    }

    /**
     * A property already in the set is not added again, yet its group link is still set to this
     * group; duplicate detection rests on GroupProperty's own equality.
     */
    public void addProperty(GroupProperty prop) {
        if (this.getProperties() == null) {
            this.properties = new HashSet<GroupProperty>();
        }
        this.getProperties().add(prop);
        prop.setGroup(this);
    }

    public String getGroupId() {
        return com.dorroren.dao.DAOUtils.safeGet(groupId);
    }

    public void setGroupId(String groupId) {
        this.groupId = com.dorroren.dao.DAOUtils.safeSet(groupId, 255);
    }

    public Set<GroupProperty> getProperties() {
        return properties;
    }

    public void setProperties(Set<GroupProperty> properties) {
        this.properties = properties;
    }

    public Set<GroupUID> getUids() {
        return uids;
    }

    public void setUids(Set<GroupUID> uids) {
        this.uids = uids;
    }

    public Set<GroupAclRight> getAcls() {
        return acls;
    }

    public void setAcls(Set<GroupAclRight> acls) {
        this.acls = acls;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public int getGroupSubType() {
        return groupSubType;
    }

    public void setGroupSubType(int groupSubType) {
        this.groupSubType = groupSubType;
    }

    public Set<GroupMember> getMembers() {
        return members;
    }

    public void setMembers(Set<GroupMember> members) {
        this.members = members;
    }

    /**
     * Follows the same pattern as addProperty; use an add method rather than getMembers().add
     * while the set may still be null.
     */
    public void addMember(GroupMember prop) {
        if (this.getMembers() == null) {
            this.members = new HashSet<GroupMember>();
        }
        this.getMembers().add(prop);
        prop.setGroup(this);
    }

    public void addAcl(GroupAclRight prop) {
        if (this.getAcls() == null) {
            this.acls = new HashSet<GroupAclRight>();
        }
        this.getAcls().add(prop);
        prop.setGroup(this);
    }

    public void addUID(GroupUID prop) {
        if (this.getUids() == null) {
            this.uids = new HashSet<GroupUID>();
        }
        this.getUids().add(prop);
        prop.setGroup(this);
    }
}
