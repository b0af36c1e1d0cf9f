/*
 * Holds one UID entry for a User: the UID string (limit 96), two integer type codes, a user name
 * (limit 255) and a long checked value. The back-reference is set by User.addUID.
 */
package com.dorroren.cfg.model;

import com.dorroren.dao.DAOUtils;

import java.io.Serializable;

public class UserUID implements Serializable{

	private static final long serialVersionUID = 1L;
	private long id;
	private String uid = " ";
	private int uidType = 0;
	private int uidSubType = 0;
	private String userName = " ";
	private long checked = 0;
	private User user;

	
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public String getUid() {
		return DAOUtils.safeGet(uid);
	}
	public void setUid(String uid) {
		this.uid = DAOUtils.safeSet(uid, 96);
	}
	public int getUidType() {
		return uidType;
	}
	public void setUidType(int uidType) {
		this.uidType = uidType;
	}
	public int getUidSubType() {
		return uidSubType;
	}
	public void setUidSubType(int uidSubType) {
		this.uidSubType = uidSubType;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public String getUserName() {
		return DAOUtils.safeGet(userName);
	}
	public void setUserName(String userName) {
		this.userName = DAOUtils.safeSet(userName, 255);
	}
	
	public long getChecked() {
		return checked;
	}
	public void setChecked(long checked) {
		this.checked = checked;
	}
	
	/**
	 * Reads the fields directly, so the values appear as stored rather than through
	 * DAOUtils.safeGet. It prints the whole User, whose toString does not include uids, so the
	 * call does not loop.
	 */
	@Override
	public String toString() {
		return "UserUID [checked=" + checked + ", id=" + id + ", uid=" + uid
				+ ", uidSubType=" + uidSubType + ", uidType=" + uidType
				+ ", user=" + user + ", userName=" + userName + "]";
	}

	
}
