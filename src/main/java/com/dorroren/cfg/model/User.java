/*
 * Holds one user record: its login and expiry fields plus four child sets (properties, saved
 * queries, UIDs and ACL rights). Each add method creates its set on first use and then calls the
 * child's setUser, so that both sides of the relation point at each other. The userId string
 * passes through DAOUtils.safeSet on write and DAOUtils.safeGet on read. toString prints the
 * scalar fields and, when they are non-null, the property and query sets.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class User implements Serializable {

	private static final long serialVersionUID = 1L;
	private long id;
	private long lastLoginTime;
	private int canExpire = 0;
	private long expireTime = 0;
	/**
	 * Starts as a single space rather than null. Both constructors leave it at that value until
	 * setUserId runs.
	 */
	private String userId = " ";
	/**
	 * All four child sets stay null until a setter assigns them or an add method creates them, so
	 * callers of the getters must handle null.
	 */
	private Set <UserProperty> properties;
	private Set <UserSql> sqlSet;
	private Set<UserUID> uids;
	private Set<UserAclRight> acls;

	public User() {
	}

	public User(String userId) {
		setUserId(userId);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public int getCanExpire() {
		return canExpire;
	}

	public void setCanExpire(int canExpire) {
		this.canExpire = canExpire;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long time) {
		this.expireTime = time;
	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append("NaturalId=");
		sb.append(this.getUserId());
		sb.append(",");
		sb.append("id=");
		sb.append(this.getId());
		sb.append(",");
		sb.append("LastLoginTime=");
		sb.append(this.getLastLoginTime());
		sb.append(",");
		sb.append("canExpire=");
		sb.append(this.getCanExpire());
		sb.append(",");
		sb.append("expireTime=");
		sb.append(this.getExpireTime());
		// Guards against the null sets. Each child's own toString prints only the parent's id, so
		// printing these sets does not call back into this method.
		if (this.getProperties() != null) {
			sb.append(",");
			sb.append("UserProperties=");
			sb.append(this.getProperties());
		}
		if (this.getSqlSet() != null) {
			sb.append(",");
			sb.append("Queries=");
			sb.append(this.getSqlSet());
		}
		sb.append("]");
		return sb.toString();
	}

	public Set <UserProperty> getProperties() {
		return properties;
	}

	public void setProperties(Set <UserProperty> properties) {
		this.properties = properties;
	}

	/**
	 * UserProperty shows no equals or hashCode of its own, so the HashSet compares by identity and
	 * adding the same object twice keeps one entry.
	 */
	public void addProperty(UserProperty prop) {
		if (this.getProperties() == null) {
			properties = new HashSet <UserProperty> ();
		}
		getProperties().add(prop);
		// The back-link is set after the insert. A child added only to the set, through
		// setProperties, gets no owner.
		prop.setUser(this);
	}

	public Set <UserSql> getSqlSet() {
		return sqlSet;
	}

	public void setSqlSet(Set <UserSql> sqlSet) {
		this.sqlSet = sqlSet;
	}

	public void addSql(UserSql sql) {
		if (this.getSqlSet() == null) {
			sqlSet = new HashSet <UserSql> ();
		}
		getSqlSet().add(sql);
		sql.setUser(this);
	}

	public String getUserId() {
		return DAOUtils.safeGet(userId);
	}

	public void setUserId(String userId) {
		// The value passes through DAOUtils.safeSet with 255 as its limit argument.
		this.userId = DAOUtils.safeSet(userId, 255);
	}

	public Set<UserUID> getUids() {
		return uids;
	}

	public void setUids(Set<UserUID> uids) {
		this.uids = uids;
	}
	
	public void addUID(UserUID uid) {
		if (uids == null){
			uids = new HashSet<UserUID>();
		}
		getUids().add(uid);
		uid.setUser(this);
	}

	/**
	 * Follows the same lazy-create-then-link order as addProperty, here for ACL rights.
	 */
	public void addACL(UserAclRight acl) {
		if (acls == null){
			acls = new HashSet<UserAclRight>();
		}
		getAcls().add(acl);
		acl.setUser(this);
	}
	
	public Set<UserAclRight> getAcls() {
		return acls;
	}

	public void setAcls(Set<UserAclRight> acls) {
		this.acls = acls;
	}

}
