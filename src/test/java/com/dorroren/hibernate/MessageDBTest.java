/*
 * Builds the message schema on a fresh PostgreSQL database with Hibernate and checks it two ways.
 * schema expects validation to fail on the empty database, updates it, and expects validation to
 * pass. One test prepares the select, insert and delete strings of MigrationSQLConstants against
 * the new tables, then reads raw rows back through the old-email query to pin the Java types the
 * driver returns. The other stores a folder, message, property, recipient and attachment through
 * the DAOs, reads them back in a new session, and follows the reference counts through deletion
 * and orphan cleanup.
 */
package com.dorroren.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.Test;

import com.dorroren.TestEnv;
import com.dorroren.caching.NameValuePropertyCache;
import com.dorroren.caching.RecipientPropertyCache;
import com.dorroren.caching.UUIDCache;
import com.dorroren.dao.social.Document;
import com.dorroren.dao.social.Folder;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.MessageAttachment;
import com.dorroren.dao.social.MessageProperty;
import com.dorroren.dao.social.Recipient;
import com.dorroren.engine.PropertyQueue;
import com.dorroren.engine.RecipientQueue;
import com.dorroren.management.db.migrate.core.MigrationSQLConstants;
import com.dorroren.message.dao.MessageStore;

/** The message database: its schema on PostgreSQL and a message stored and read back through the DAOs. */
public class MessageDBTest {

	private static final String PG = "org.postgresql.Driver";

	private static Configuration schema(String db) throws Exception {
		String url = TestEnv.newDatabase(db);
		Configuration hc = HibernateUtil.generateConfiguration(new HibernateSFConfiguration(PG, TestEnv.PG_USER, "", url, true, true));
		// A fresh database must fail validation first, or the update below would go unchecked.
		assertFalse(HibernateUtil.validateSchema(hc));
		HibernateUtil.checkAndUpdateSchema(hc);
		assertTrue(HibernateUtil.validateSchema(hc));
		return hc;
	}

	/** The tables and columns the migration's SQL names exist, the 2.x ones with the types it casts to. */
	@Test
	public void schemaMatchesTheMigrationSQL() throws Exception {
		schema("msgdb_schema");
		Connection c = DriverManager.getConnection(TestEnv.url("msgdb_schema"), TestEnv.PG_USER, "");
		try {
			for (Field f : MigrationSQLConstants.class.getDeclaredFields()) {
				f.setAccessible(true);
				// Non-String fields become an empty string, which the pattern below never matches.
				String sql = f.getType() == String.class ? (String) f.get(null) : "";
				// The match is case-insensitive and spans lines; fields whose names end in ORACLE
				// or CLEAR are skipped.
				if (sql.matches("(?is)(select|insert|delete).*") && !f.getName().matches(".*(ORACLE|CLEAR)")) {
					// The {} marker is removed first; asking for parameter metadata makes
					// PostgreSQL parse the statement without running it.
					c.prepareStatement(sql.replace("{}", "")).getParameterMetaData(); // fails on an unknown column
				}
			}
			Statement st = c.createStatement();
			// One row each in Node, Email and Document, so both queries below return exactly one
			// row for uniqueResult.
			st.execute("insert into Node values (5, null, 'u', 'n', 2, 3, true)");
			st.execute("insert into Email values (5, true, -256, 'm', 's', 1, 'd', 's', 1, 2, 3, 4, 1, 5, 6)");
			st.execute("insert into Document values (7, 'h', 't', 1, 0, 1, 1, 1, 9)");
			// Checks that the schema update created hibernate_sequence.
			ResultSet rs = st.executeQuery("select nextval('hibernate_sequence')");
			assertTrue(rs.next());
		} finally {
			c.close();
		}
		SessionFactory sf = HibernateUtil.getSessionFactory(PG, TestEnv.url("msgdb_schema"), TestEnv.PG_USER, "", null, false);
		Session s = sf.openSession();
		Field select = MigrationSQLConstants.class.getDeclaredField("OLD_EMAIL_SELECT");
		select.setAccessible(true);
		Object[] email = (Object[]) s.createSQLQuery(((String) select.get(null)).replace("{}", "")).uniqueResult();
		Object[] doc = (Object[]) s.createSQLQuery("Select doc_id, hash, tagID, storeType, serverID, compressionMethod,"
				+ " encryptionMethod, hashMethod, date from Document").uniqueResult();
		s.close();
		sf.close();
		// deleted, read: Boolean; indexed, boxType, attachmentCount: Short; subtype, storeType: Integer
		String types = "";
		// Positions follow the select lists: doc[3] is storeType and doc[5] is compressionMethod,
		// matching the Integer and Short at the end of the expected string.
		for (Object o : new Object[] { email[3], email[4], email[5], email[8], email[9], email[16], doc[3], doc[5] }) {
			types += o.getClass().getSimpleName() + " ";
		}
		assertEquals("Boolean Boolean Short Integer Short Short Integer Short ", types);
	}

	/** A folder, a message with a property, a recipient and an attachment of a document, as the engines store them. */
	@Test
	public void messageRoundTripKeepsReferenceCounts() throws Exception {
		Configuration hc = schema("msgdb_msg");
		SessionFactory sf = HibernateUtil.getSessionFactory(PG, TestEnv.url("msgdb_msg"), TestEnv.PG_USER, "", hc, false);
		// optimize must come back with an empty result.
		assertTrue(new SpecialDB(sf, PG).optimize(false, -1).isEmpty()); // triggers and indexes
		// The caches are static, so entries left over from another test's database are cleared
		// before this test uses them.
		UUIDCache.clearCaches();
		NameValuePropertyCache.clearCaches();
		RecipientPropertyCache.clearCaches();
		MessageStore ms = MessageStore.getInstance();
		Properties meta = new Properties();
		meta.setProperty("uuid", "user-1");

		Session s = sf.openSession();
		s.beginTransaction();
		Folder folder = ms.store(s).getOrCreateFolder("\\Root\\mailbox\\Inbox", "\\2\\3\\4", meta);
		// Both lookups must be empty before anything is saved, so any later hits come from this
		// test's own writes.
		assertNull(ms.documents(s).getDocument("HASH1", (short) 0));
		assertNull(ms.process(s).getMessageFromDB("<m1@x>", "1", folder));
		Document d = new Document();
		d.setHash("HASH1");
		s.save(d);
		Message m = new Message();
		m.setParentContainer(folder);
		m.setNaturalId("<m1@x>");
		m.setBoxType((short) 1);
		m.setName("hello");
		m.setUUIDMapping(UUIDCache.getOrFetchOrCreateUUIDMapping("user-1", (short) 0, s));
		PropertyQueue pq = new PropertyQueue();
		pq.addEmailProperty(s, "X-Mailer", "tester", 0, 0);
		// The property is queued first and bound to m by process.
		pq.process(s, m);
		RecipientQueue rq = new RecipientQueue();
		Recipient r = new Recipient();
		r.setRecipientMail("a@b.c");
		r.setRecipientDisplay("A");
		r.setUUIDMapping(UUIDCache.getOrFetchOrCreateUUIDMapping(" ", (short) 0, s));
		rq.addRecipient(r, 0);
		rq.process(s, m);
		MessageAttachment a = new MessageAttachment();
		a.setName("mime.822");
		a.setDocument(d);
		a.setMessage(m);
		m.getAttachments().add(a);
		s.save(m);
		// Committed and closed so the reads below run in a fresh session rather than from the
		// first session's cache.
		s.getTransaction().commit();
		s.close();

		s = sf.openSession();
		s.beginTransaction();
		Folder again = ms.store(s).getOrCreateFolder("\\Root\\mailbox\\Inbox", "\\2\\3\\4", meta);
		assertEquals(folder.getFolderID(), again.getFolderID());
		Message back = (Message) ms.process(s).getMessageFromDB("<m1@x>", "1", again);
		assertEquals("hello", back.getName());
		MessageProperty p = (MessageProperty) back.getProperties().iterator().next();
		assertEquals("X-Mailer=tester", p.getName() + "=" + p.getValue());
		Recipient rback = back.getMessageRecipients().iterator().next().getRecipient();
		assertEquals("a@b.c", rback.getRecipientMail());
		Document dback = ((MessageAttachment) back.getAttachments().iterator().next()).getDocument();
		assertEquals(dback.getId(), ms.documents(s).getDocument("HASH1", (short) 0).getId());
		assertEquals("tester", ms.pooledItems(s).getFirstPropertyValue("tester").getValue());
		// The single message is the only reference to each of these shared items.
		assertEquals("1 1 1", dback.getReferenceCount() + " " + rback.getReferenceCount() + " "
				+ ms.pooledItems(s).getFirstPropertyValue("tester").getReferenceCount());
		// null means nothing was removed; once the message is gone, the same call returns a list
		// of one.
		assertNull(ms.delete(s).deleteOrphanedDocuments(10)); // the document is in use

		ms.delete(s).deleteMessage(back); // its attachment, property and recipient rows go with it
		s.getTransaction().commit();
		s.close();
		s = sf.openSession();
		s.beginTransaction();
		// A new session sees the committed delete, and the now unused document is the one orphan.
		assertEquals(1, ms.delete(s).deleteOrphanedDocuments(10).size());
		ms.delete(s).deletePooledItems();
		s.getTransaction().commit();
		// After deletePooledItems, neither the property value nor the recipient can be found.
		assertNull(ms.pooledItems(s).getFirstPropertyValue("tester"));
		assertNull(ms.recipient(s).getFirstRecipientbyMailDisplay("a@b.c", "A"));
		s.close();
		sf.close();
	}
}
