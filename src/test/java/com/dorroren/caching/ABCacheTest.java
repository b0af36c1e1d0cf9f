/*
 * Saves a domain, a post office and an exchange-type address-book entry in a fresh configuration
 * database, then checks that ABCache answers by UID with the entry's mailbox, post office name,
 * domain name and system type.
 */
package com.dorroren.caching;

import static org.junit.Assert.*;

import com.dorroren.cfg.dao.hibernate.TransactionHolder;
import com.dorroren.cfg.dao.interfaces.ConfigDbTest;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.AddressBook;
import com.dorroren.cfg.model.Domain;
import com.dorroren.cfg.model.PostOffice;
import com.dorroren.cfg.model.enumerator.AddressBookSystemTypes;

import org.junit.Test;

/** An address-book entry saved in the configuration database is found by its UID. */
public class ABCacheTest {

	@Test
	public void findsEntryByUID() throws Exception {
		DbManagerSpringImpl db = ConfigDbTest.newConfigDb("cfgdb_ab");
		// Clearing first keeps entries cached by earlier tests out of the lookups.
		ABCache.clear();
		TransactionHolder tx = new TransactionHolder();
		tx.begin();
		Domain d = new Domain();
		d.setName("corp");
		db.getDomainDao().save(d);
		PostOffice po = new PostOffice();
		po.setPostOfficeId("po1");
		po.setPostOfficeName("Main PO");
		po.setDomain(d);
		db.getPostOfficeDao().save(po);
		AddressBook ab = new AddressBook();
		ab.setUid("UID-1");
		ab.setMailBox("jdoe");
		ab.setSysEmailFlag(AddressBookSystemTypes.exchange.ordinal());
		ab.setPostOffice(po);
		ab.setDomain(d);
		db.getAddressBookDao().save(ab);
		// The lookups come only after the commit, so the entry is already in the database when the
		// cache is asked.
		tx.commit();

		assertEquals("jdoe", ABCache.getMailboxFromUID("UID-1", AddressBookSystemTypes.exchange));
		assertEquals("Main PO", ABCache.getPostOfficeForUUID("UID-1", null));
		assertEquals("corp", ABCache.getDomainForUUID("UID-1", null));
		assertEquals(AddressBookSystemTypes.exchange, ABCache.getFullABEntryFromUID("UID-1", null).getEmailDescription().getEmailSystem());
		// another system type, or an unknown UID, is not found
		assertNull(ABCache.getGWUserFromUID("UID-1", AddressBookSystemTypes.gw));
		// An unknown UID gives the text unknown (UID-2) for the mailbox, not null.
		assertEquals("unknown (UID-2)", ABCache.getMailboxFromUID("UID-2", null));
	}
}
