package com.dorroren.cfg.model.enumerator;

/**
 * Address book a contact, domain or DL comes from. The ordinal is stored
 * (AddressBook.sysEmailFlag, Domain.type, DL.type); gw is 0 as in the pre-2.0 f_EMailSys column.
 */
public enum AddressBookSystemTypes {
	/**
	 * Keep the order, because stored ordinals would point at other systems. MessagingSystemTypes
	 * maps onto these names.
	 */
	gw,
	exchange,
	netboxblue,
	mobile,
	googleapps,
	blackberry;
}
