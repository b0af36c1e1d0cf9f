package com.dorroren.cfg.model.enumerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Messaging system a worker collects from. The ordinal is stored as ModuleBase.moduleSubType
 * (exchange = 1 and blackberry = 5, as ModuleOptionDaoImpl queries them).
 */
public enum MessagingSystemTypes {
	/**
	 * Same names and order as AddressBookSystemTypes. toAddressBookType depends on the names
	 * matching.
	 */
	gw,
	exchange,
	netboxblue,
	mobile,
	googleapps,
	blackberry;

	/**
	 * @return the address book types a message of this system can be looked up in
	 */
	public List<AddressBookSystemTypes> toAddressBookType() {
		List<AddressBookSystemTypes> result = new ArrayList<AddressBookSystemTypes>();
		// Maps by name: a constant with no same-named AddressBookSystemTypes entry throws
		// IllegalArgumentException here.
		result.add(AddressBookSystemTypes.valueOf(name()));
		return result;
	}
}
