/*
 * Holds the three name parts of a mailbox. compareTo also decides equals, and hashCode lowercases
 * each part so that parts differing only in case hash alike.
 */
package com.pelvidex.jobs;

/**
 * A GroupWise mailbox: user ID, post office and domain. Ordered and compared by domain, post office, then user ID,
 * ignoring case.
 */
public class GWUser implements Comparable<GWUser> {

	private final String userID;
	private final String postOffice;
	private final String domain;

	public GWUser(String userID, String postOffice, String domain) {
		this.userID = userID;
		this.postOffice = postOffice;
		this.domain = domain;
	}

	public String getUserID() {
		return userID;
	}

	public String getPostOffice() {
		return postOffice;
	}

	public String getDomain() {
		return domain;
	}

	public int compareTo(GWUser o) {
		int c = compare(domain, o.domain);
		if (c == 0) {
			c = compare(postOffice, o.postOffice);
		}
		if (c == 0) {
			c = compare(userID, o.userID);
		}
		return c;
	}

	/**
	 * Null sorts before any non-null value and equals only null; for example (null, "a") gives -1.
	 */
	private static int compare(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareToIgnoreCase(b);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GWUser && compareTo((GWUser) obj) == 0;
	}

	@Override
	public int hashCode() {
		int h = 1;
		for (String s : new String[] { domain, postOffice, userID }) {
			h = 31 * h + (s == null ? 0 : s.toLowerCase().hashCode());
		}
		return h;
	}

	@Override
	public String toString() {
		// Parts are joined with '.', and a null part prints as "null".
		return userID + "." + postOffice + "." + domain;
	}
}
