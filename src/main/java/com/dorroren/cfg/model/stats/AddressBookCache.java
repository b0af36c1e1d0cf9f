/*
 * Pairs a mailbox UID, cut to 96 characters, with a mailbox name, cut to 255. Both are stored as a
 * blank when empty and read back as "" through DAOUtils, and the class is Serializable with a
 * fixed serialVersionUID.
 */
package com.dorroren.cfg.model.stats;

import static com.dorroren.dao.DAOUtils.safeGet;
import static com.dorroren.dao.DAOUtils.safeSet;

import java.io.Serializable;

/**
 * A mailbox (by its UID) that job statistics refer to.
 */
public class AddressBookCache implements Serializable {
	/**
	 * Changing this value makes instances serialized with the current value fail to deserialize.
	 */
	private static final long serialVersionUID = 2764519052853618342L;

	private long addressBookCacheId;
	private String uid = " ";
	private String mailbox = " ";

	public AddressBookCache() {}

	public long getAddressBookCacheId() {
		return addressBookCacheId;
	}

	public void setAddressBookCacheId(long addressBookCacheId) {
		this.addressBookCacheId = addressBookCacheId;
	}

	public String getUid() {
		return safeGet(uid);
	}

	public void setUid(String uid) {
		this.uid = safeSet(uid, 96);
	}

	public String getMailbox() {
		return safeGet(mailbox);
	}

	public void setMailbox(String mailbox) {
		this.mailbox = safeSet(mailbox, 255);
	}
}
