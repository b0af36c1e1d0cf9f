/*
 * Immutable value that pairs a GWUser with its department, address-book description and
 * timestamps. Equality and hashing use all four fields and treat null as a distinct value, while
 * ordering uses only the GWUser. The static getABEntry looks up an AddressBook record by internal
 * id and system type inside its own transaction, and returns null when a runtime failure occurs.
 */
package com.dorroren.address;

import com.dorroren.cfg.dao.hibernate.AddressBookDaoImpl;
import com.dorroren.cfg.dao.hibernate.ITransactionHolder;
import com.dorroren.cfg.dao.hibernate.TransactionHolder;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.AddressBook;
import com.dorroren.cfg.model.enumerator.AddressBookSystemTypes;
import com.pelvidex.jobs.GWUser;

public class ABEntry implements Comparable<ABEntry>{

	private final GWUser gwuser;
	private final String department;
	private final AddressBookDescription emailDescription;
	private final ABTime abTime;

	public ABEntry(GWUser gwuser, AddressBookDescription emailDescription, 
			String department, ABTime abTime) {
		this.emailDescription=emailDescription;
		this.gwuser=gwuser;
		this.department=department;
		this.abTime=abTime;
	}

	public GWUser getGwuser() {
		return gwuser;
	}

	public String getDepartment() {
		return department;
	}

	public ABTime getAbTime() {
		return abTime;
	}

	public AddressBookDescription getEmailDescription() {
		return emailDescription;
	}

	@Override
	public String toString() {
		return "GWUser: "+gwuser+", department="+department+"\nABD:"+emailDescription+"\n"+
		"ABT:"+abTime;
	}

	@Override
	public int compareTo(ABEntry abEntry) {
		// Orders by user alone, so two entries with the same user compare as 0 even when equals is
		// false, and a sorted set keeps only one of them.
		return getGwuser().compareTo(abEntry.gwuser);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the same four fields that equals checks, each multiplied in with 31, so equal
		// entries always produce equal hash codes.
		result = prime * result + ((abTime == null) ? 0 : abTime.hashCode());
		result = prime * result
				+ ((department == null) ? 0 : department.hashCode());
		result = prime
				* result
				+ ((emailDescription == null) ? 0 : emailDescription.hashCode());
		result = prime * result + ((gwuser == null) ? 0 : gwuser.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Requires an exact class match rather than instanceof, so a subclass instance never
		// equals an ABEntry.
		if (this.getClass() != obj.getClass()) return false;
		ABEntry other = (ABEntry) obj;
		if (abTime == null) {
			if (other.abTime != null) return false;
		} else if (!abTime.equals(other.abTime)) return false;
		if (department == null) {
			if (other.department != null) return false;
		} else if (!department.equals(other.department)) return false;
		if (emailDescription == null) {
			if (other.emailDescription != null) return false;
		} else if (!emailDescription.equals(other.emailDescription)) return false;
		if (gwuser == null) {
			if (other.gwuser != null) return false;
		} else if (!gwuser.equals(other.gwuser)) return false;
		return true;
	}

	public static AddressBook getABEntry(String internalUID, AddressBookSystemTypes appType) {
		// Each call opens its own transaction, and commitOrRollback in the finally block ends it
		// on every path, including both early returns.
		ITransactionHolder txMgr = new TransactionHolder();
		try {
			txMgr.begin();
			
			AddressBookDaoImpl abdao = DbManagerSpringImpl.getInstance().getAddressBookDao();
			
			AddressBook ab = abdao.getById(internalUID, appType);
			// entries whose domain has no name are not returned
			if (ab != null) {
				if(ab.getDomain() != null && ab.getDomain().getName() == null) {
					ab = null;
				}
			}
			return ab;
		} catch (RuntimeException ex) {
			// The exception is recorded on the holder, and the caller receives null, the same
			// result as a missing entry.
			txMgr.setExceptionObject(ex);
			return null;
		} finally {
			txMgr.commitOrRollback();
		}
	}
		
}
