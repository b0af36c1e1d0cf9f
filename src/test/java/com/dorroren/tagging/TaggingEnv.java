/*
 * Builds the shared fixture in a fixed order: fresh message and configuration databases, then a
 * config, the Hibernate session factory and its schema, and the configuration database setup. One
 * transaction then saves a domain, a post office, an address book entry, a user and the user's two
 * rights. message adds messages to the mailbox whose uuid is UID, and callers commit them.
 */
package com.dorroren.tagging;

import java.io.File;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import com.dorroren.TestEnv;
import com.dorroren.cfg.dao.hibernate.TransactionHolder;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.AddressBook;
import com.dorroren.cfg.model.Domain;
import com.dorroren.cfg.model.PostOffice;
import com.dorroren.cfg.model.User;
import com.dorroren.cfg.model.UserUID;
import com.dorroren.cfg.model.enumerator.UIDTypes;
import com.dorroren.dao.social.Message;
import com.dorroren.db.config.ConfigDB;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.message.dao.StoreMailDao;
import com.pelvidex.cfg.ASConfig;

/**
 * Fixture of the rules and tagging tests: message database rules_msg (schema by HibernateUtil), configuration
 * database rules_conf with address book entry uid-legal (mailbox jane, department Legal) whose user jane has the
 * confidential rights user uid-boss and group auditors.
 */
public class TaggingEnv {

	public static final String UID = "uid-legal";

	public static SessionFactory setUp() throws Exception {
		TestEnv.newDatabase("rules_msg");
		TestEnv.newDatabase("rules_conf");
		ASConfig cfg = TestEnv.newConfig(TestEnv.newFolder("rules"), "rules_msg", "rules_conf");
		new File(cfg.getArchivePath()).mkdirs();
		// The session factory is built first; the schema check then uses the Hibernate
		// configuration of that factory.
		SessionFactory sf = HibernateUtil.getSessionFactory(cfg);
		HibernateUtil.checkAndUpdateSchema(HibernateUtil.getHibcfg());

		DbManagerSpringImpl db = DbManagerSpringImpl.getInstance();
		// The configuration database is set up before the DAOs are used for the saves below.
		ConfigDB.getInstance().setup(cfg, true);
		// All saves below share this transaction and become visible only at commit.
		TransactionHolder tx = new TransactionHolder();
		tx.begin();
		Domain d = new Domain();
		d.setName("dom");
		db.getDomainDao().save(d);
		PostOffice po = new PostOffice();
		po.setPostOfficeName("po");
		po.setDomain(d);
		db.getPostOfficeDao().save(po);
		AddressBook ab = new AddressBook();
		ab.setUid(UID);
		ab.setMailBox("Jane");
		ab.setDepartment("Legal");
		ab.setPostOffice(po);
		ab.setDomain(d);
		db.getAddressBookDao().save(ab);
		User u = new User("jane");
		db.getUserDao().save(u);
		// Two UserUID rows: confidentialUser stores "uid-boss" and confidentialGroup stores
		// "auditors". The type is stored as the enum ordinal, so reordering UIDTypes changes what
		// these rows mean.
		for (UIDTypes t : new UIDTypes[] { UIDTypes.confidentialUser, UIDTypes.confidentialGroup }) {
			UserUID r = new UserUID();
			r.setUser(u);
			r.setUid(t == UIDTypes.confidentialUser ? "uid-boss" : "auditors");
			r.setUidType(t.ordinal());
			db.getUserUIDDao().save(r);
		}
		tx.commit();
		return sf;
	}

	/** A message of jane's mailbox, saved in the session's transaction. */
	public static Message message(Session s, String subject, String sender) throws Exception {
		Properties meta = new Properties();
		// The uuid ties the folder to the address book entry UID, that is jane's mailbox.
		meta.setProperty("uuid", UID);
		Message m = new Message();
		m.setParentFolder(new StoreMailDao(s).getOrCreateFolder("\\Mailbox", "\\2", meta));
		m.setName(subject);
		m.setSender(sender);
		// Saved in the caller's transaction but not committed; the caller commits it.
		s.save(m);
		return m;
	}
}
