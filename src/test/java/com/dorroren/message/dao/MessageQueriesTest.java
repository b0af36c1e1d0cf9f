/*
 * Exercises the message-database DAOs over data archived once for the whole class. archive() sends
 * three messages through the PUT handler, m1 in two parts, then saves three audit rows with
 * properties and an "Important" tag on m1 directly through Hibernate. Each test runs in its own
 * session and transaction, opened in open() and committed and closed in close(). The tests cover
 * folders, browsing and search, indexing state, audit queries and cleanup, tags, PDF-publish XML
 * elements, and dumpster deletion with orphan cleanup. Several tests change the shared rows, e.g.
 * tag removal, audit cleanup and the index flags.
 */
package com.dorroren.message.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorroren.TestEnv;
import com.dorroren.dao.Audit;
import com.dorroren.dao.AuditProperty;
import com.dorroren.dao.RTNContainer;
import com.dorroren.dao.RTNID;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.MessageTag;
import com.dorroren.dao.social.TagDef;
import com.dorroren.example.ArchiveExample;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.indexing.IndexingResult;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLoggerImpl;

/**
 * The message-database queries over messages archived through the README example: bob's m1 (body and
 * attachment) and m2 in Inbox, m3 in Sent; audit rows and a tag on m1 as the server's pages write them.
 */
public class MessageQueriesTest {

	private static final MessageStore ms = MessageStore.getInstance();
	private static ASConfig cfg;
	private static SessionFactory sf;
	/**
	 * Ids set once by archive() and compared against in every test.
	 */
	private static long m1, m2, m3, inbox, tagId;
	private Session s;

	/** Archives one part through the PUT handler; returns {emailID, parentID} of the answer. */
	private static long[] put(String msgid, String uuid, String folder, long created, String type, String data,
			String recipients, String mailer) throws Exception {
		// Body types are sent as body.txt and any other type as a.csv.
		Properties p = ArchiveExample.part(cfg, msgid, type, type.startsWith("body") ? "body.txt" : "a.csv", data.getBytes("UTF-8"));
		p.setProperty("uuid", uuid);
		p.setProperty("dirPath", "\\Mailbox\\" + folder);
		// Only the Sent folder gets "Sent" as its folder id string; every other folder gets
		// "Normal".
		p.setProperty("dirPathIDStr", "\\Mailbox\\" + (folder.equals("Sent") ? "Sent" : "Normal"));
		// The subject is the first two characters of the msgid, e.g. "m1" for "m1@x".
		p.setProperty("subject", msgid.substring(0, 2));
		p.setProperty("created", "" + created);
		p.setProperty("delivered", "" + created);
		p.setProperty("recipients", recipients);
		p.setProperty("exchange.m.X-Mailer", mailer);
		String answer = ArchiveExample.put(cfg, p, data.getBytes("UTF-8"), 2);
		// The answer XML holds the new emailID and its parentID; archive() keeps m1's parentID as
		// the Inbox folder id.
		Matcher m = Pattern.compile("(?s).*<emailID>(\\d+)</emailID>\\s*<parentID>(\\d+)<.*").matcher(answer);
		assertTrue(answer, m.matches());
		return new long[] { Long.parseLong(m.group(1)), Long.parseLong(m.group(2)) };
	}

	@BeforeClass
	public static void archive() throws Exception {
		cfg = TestEnv.newServer("queries");
		ArchiveExample.start(cfg);
		sf = HibernateUtil.getSessionFactory(cfg);
		String to = "0:Bob:bob@example.com;1:Carol:carol@example.com";
		long[] a = put("m1@x", "bob-uuid", "Inbox", 1700000000, "bodytext/plain", "body one", to, "tester");
		// The same msgid adds the csv part to m1, which is why the message tree below has 2
		// attachments.
		put("m1@x", "bob-uuid", "Inbox", 1700000000, "text/csv", "a,b", to, "tester");
		m1 = a[0];
		inbox = a[1];
		m2 = put("m2@x", "bob-uuid", "Inbox", 1700001000, "bodytext/plain", "body two", to, "tester")[0];
		m3 = put("m3@x", "bob-uuid", "Sent", 1700002000, "bodytext/plain", "body three", to, "tester")[0];

		Session s = sf.openSession();
		s.beginTransaction();
		Message msg = (Message) s.get(Message.class, m1);
		// Three audit rows on m1 at dt 1000, 2000 and 3000, the second a "print" and the others
		// "view", each with one AuditProperty at the same dt.
		for (int i = 1; i <= 3; i++) {
			Audit au = new Audit();
			au.setNodeid(m1);
			au.setDt(i * 1000);
			au.setAction(i == 2 ? "print" : "view");
			au.setActorUserid("admin");
			s.save(au);
			AuditProperty ap = new AuditProperty();
			ap.setAudit(au);
			ap.setDt(au.getDt());
			s.save(ap);
		}
		TagDef tag = new TagDef(0, msg.getUUIDMapping(), 0, "Important");
		tag.setNaturalKey("important");
		s.save(tag);
		// Read after save, once the tag has its id, for the tag assertions later.
		tagId = tag.getId();
		MessageTag mt = new MessageTag();
		mt.setParent(msg);
		mt.setTagdef(tag);
		s.save(mt);
		s.getTransaction().commit();
		s.close();
	}

	@Before
	public void open() {
		s = sf.openSession();
		s.beginTransaction();
	}

	@After
	public void close() {
		// Commits a still-active transaction so whatever a test changed persists for the tests
		// after it.
		if (s.getTransaction().isActive()) {
			s.getTransaction().commit();
		}
		s.close();
	}

	/** The ids of the messages (or the ids) given, in their order or, sorted, for queries that name none. */
	private static List<Long> ids(List<?> messages) {
		return ids(messages, false);
	}

	private static List<Long> ids(List<?> messages, boolean sort) {
		List<Long> ids = new ArrayList<Long>();
		for (Object o : messages) {
			// A non-message element is cast as it stands, so queries that return bare ids work
			// too.
			ids.add(o instanceof RTNMessage ? (Long) ((RTNMessage) o).getObjectId().getId() : (Long) o);
		}
		if (sort) {
			// Sorting suits queries whose order is unspecified; after it, [m3, m1] becomes [m1,
			// m3], as each test that sorts expects.
			Collections.sort(ids);
		}
		return ids;
	}

	@Test
	public void foldersMessagesAndViews() {
		RTNID root = ms.folders(s).getRootFolder("bob-uuid").get(0).getObjectId();
		// replaceAll reduces each folder's toString to its name, so the list reads [Inbox, Sent].
		assertEquals("[Inbox, Sent]", ms.folders(s).getFolderList("bob-uuid", true, root).toString().replaceAll("Folder \\[folderID=\\d+, name=(\\w+), subtype=\\d+\\]", "$1"));
		// Three folders in all: the root plus Inbox and Sent.
		assertEquals(3, ms.folders(s).getAllFoldersList("bob-uuid").size());

		BrowseQuickSearchDao browse = ms.browseQuickSearch(s);
		// Newest first: m2 (1700001000) before m1 (1700000000); moving the start to 1700000500
		// leaves only m2.
		assertEquals(Arrays.asList(m2, m1), ids(browse.browseByUUIDDateAndParentFolder("bob-uuid", new RTNID(inbox), 0, 1800000000, 0, 10)));
		assertEquals(Arrays.asList(m2), ids(browse.browseByUUIDDateAndParentFolder("bob-uuid", new RTNID(inbox), 1700000500, 1800000000, 0, 10)));
		// Returns m3 then m1, not the order they were listed in.
		assertEquals(Arrays.asList(m3, m1), ids(browse.quickSearchUsingSearchResults(m1 + "," + m3, 10)));
		assertEquals(Arrays.asList(m1, m3), ids(ms.search(s).getMessageFromCSVString(m3 + ", " + m1, 10, true), true));
		// An empty CSV string yields an empty list.
		assertTrue(ms.search(s).getMessageFromCSVString("", 10, true).isEmpty());
		assertEquals(Arrays.asList(m1, m2, m3), ids(ms.messages(s).getAllMessagesByUUID("bob-uuid", 0, 10), true));

		Message tree = (Message) ms.render(s).getMessageTreeByPrimaryKeyPA(new RTNID(m1)).get(0);
		assertEquals(2, tree.getAttachments().size());
		assertTrue(tree.getProperties().size() > 2);
		assertEquals(1, ms.messages(s).getDistinctMessagesByPrimaryKey(new RTNID(m1)).size());
		assertEquals(Arrays.asList(m1), ids(ms.render(s).getMessagesByNaturalID("m1@x")));
		assertEquals(Arrays.asList(m1), ids(ms.download(s).getMessageByIDAndUUID(m1, "bob-uuid")));
		assertTrue(ms.download(s).getMessageByIDAndUUID(m1, "eve-uuid").isEmpty());
	}

	@Test
	public void unindexedItemsAndResultsByDate() {
		IndexDao index = ms.index(s);
		assertEquals(Arrays.asList(m1, m2, m3), ids(index.getUnindexedItems(-1, 10), true));
		assertTrue(index.getUnindexedItems(3600 * 1000L, 10).isEmpty()); // all were stored just now
		List<String> none = Collections.emptyList();
		// With no uuids and the whole date range, relevantDate order is newest first, m3, m2, m1;
		// offset 1 and limit 1 by id picks m2, the second of three.
		assertEquals(Arrays.asList(m3, m2, m1), index.dbResultsSearcher(none, 0, 1800000000, 0, 10, "relevantDate"));
		assertEquals(Arrays.asList(m2), index.dbResultsSearcher(none, 0, 1800000000, 1, 1, "id"));
		// The end 1700001500 excludes m3, stored at 1700002000.
		assertEquals(Arrays.asList(m2, m1), index.dbResultsSearcher(Arrays.asList("bob-uuid"), 0, 1700001500, 0, 10, "relevantDate"));
		assertTrue(index.dbResultsSearcher(Arrays.asList("eve-uuid"), 0, 1800000000, 0, 10, "id").isEmpty());
		try {
			// An order-by value carrying extra SQL must be rejected with IllegalArgumentException.
			index.dbResultsSearcher(none, 0, 1, 0, 1, "id; delete");
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// Marks m1 indexed, leaving m2 and m3 as the unindexed items.
		index.updateList(Arrays.asList(new IndexingResult((short) 1, new RTNID(m1))));
		assertEquals(Arrays.asList(m2, m3), ids(index.getUnindexedItems(-1, 10), true));
		// On its own session forceIndexing reports all 3 messages, and all 3 then count as
		// unindexed again.
		assertEquals(3, ms.index(sf.openSession()).forceIndexing(null, (short) 0, 0));
		assertEquals(3, index.getUnindexedItemsCount(-1, 10));
	}

	@Test
	public void auditRowsNewestFirstAndCleanUp() {
		AuditDao audit = ms.audit(s);
		List<Audit> rows = audit.getAllAuditRecordsForMessage(new RTNID(m1), 10);
		assertEquals("3000 2000 1000", rows.get(0).getDt() + " " + rows.get(1).getDt() + " " + rows.get(2).getDt());
		// From 1500 to 5000 with action "view", the 2000 row is a print, so only the 3000 row
		// matches.
		AuditQueryParams q = new AuditQueryParams(new String[] { "ADM", "" }, new String[] { "userid", "" }, 1500, 5000, 5,
				new ArrayList<String>(Arrays.asList("view")), "", "", "dt", "asc");
		assertEquals(3000, audit.doQuery(q, 0, 10).get(0).getDt());
		assertEquals(1, audit.doQuery(q, 0, 10).size());

		// On another session, rows older than 2500 are deleted, those at 1000 and 2000; one audit
		// row and one property remain.
		assertEquals(2, ms.audit(sf.openSession()).cleanOldAuditLogs(2500));
		assertEquals(1, ms.audit(s).getAllAuditRecordsForMessage(new RTNID(m1), 10).size());
		assertEquals(1L, s.createQuery("select count(*) from AuditProperty").uniqueResult());
	}

	@Test
	public void tagsOfMessagesAndTagRemoval() {
		TagDao tags = new TagDao(s);
		TagDef tag = tags.getByNaturalKey("important");
		assertEquals(tagId, tag.getId());
		assertEquals(Arrays.asList(m1), ids(tags.getAllMessagesWithTag(tag, 0, 10)));
		// Only m1 carries a tag, so m1 and m2 together yield just that one tag id.
		assertEquals(Collections.singleton(tagId), tags.getAppliedTagIDs(Arrays.asList(m1, m2)));
		List<RTNID> both = Arrays.asList(new RTNID(m1), new RTNID(m2));
		assertEquals(Arrays.asList(m1), ids(tags.getAllMessagesAndTagsWithTagKey(both, tag)));
		assertEquals(2, tags.getAllMessagesAndTagsByMessagePK(both).size());
		// Removing the definition leaves no tags at all and none applied to m1.
		tags.removeTag(tag);
		assertTrue(tags.getAllTags().isEmpty());
		assertTrue(tags.getAppliedTagIDs(Arrays.asList(m1)).isEmpty());
	}

	private static String text(List<Element> elements, String child) {
		// Joins name:childText per element, each followed by a space, e.g. "folder:Inbox
		// folder:Sent ".
		String t = "";
		for (Element e : elements) {
			t += e.getName() + ":" + e.elementText(child) + " ";
		}
		return t;
	}

	@Test
	public void pdfPublishElements() {
		PDFPublishDao pdf = ms.pdfPublish(s);
		// The top level for the user is the single Mailbox folder, whose id is used to list its
		// children.
		List<Element> top = pdf.getPublishFolders(MNLoggerImpl.getMNLogger(getClass()), "bob-uuid", -1, 0, 10);
		assertEquals("folder:Mailbox ", text(top, "name"));
		long root = Long.parseLong(top.get(0).elementText("folderID"));
		assertEquals("folder:Inbox folder:Sent ", text(pdf.getPublishFolders(MNLoggerImpl.getMNLogger(getClass()), "bob-uuid", root, -1, 0), "name"));
		assertEquals("Message:m1 Message:m2 ", text(pdf.getPublishItems(MNLoggerImpl.getMNLogger(getClass()), "bob-uuid", inbox, 0, -1, -1, 0, 10), "name"));
		// Limiting to 1700000500 through 1800000000 keeps only m2 of the two Inbox messages.
		assertEquals("Message:m2 ", text(pdf.getPublishItems(MNLoggerImpl.getMNLogger(getClass()), "bob-uuid", inbox, 0, 1700000500, 1800000000, -1, 0), "name"));
		// m1's parent element names the Inbox id returned by put.
		assertEquals("parentMessage:" + inbox + " ", text(pdf.getPublishParents(MNLoggerImpl.getMNLogger(getClass()), "bob-uuid", m1), "parentFolder"));
		assertEquals("Message:m3 ", text(pdf.performPublishQuery(Arrays.asList(m3)), "name"));
	}

	@Test
	public void dumpsterOrphanedDocumentsRecipientsAndValues() throws Exception {
		// m4 goes to another uuid with its own recipient and mailer value, so those pooled rows
		// are used only by m4.
		long[] put4 = put("m4@x", "dave-uuid", "Inbox", 1700003000, "bodytext/plain", "body four", "0:Dora:dora@example.com", "only-m4");
		long m4 = put4[0];
		DeleteDao delete = ms.delete(s);
		RTNContainer dumpster = delete.getOrCreateDumpsterNode();
		Message doomed = (Message) s.get(Message.class, m4);
		String hash = ((com.dorroren.dao.social.MessageAttachment) doomed.getAttachments().iterator().next()).getDocument().getHash();
		// Moving m4 to the dumpster prefixes its natural id with "d_" and renames it to start with
		// the old folder id followed by "|null|".
		delete.reassignNodeToDumpster(dumpster, doomed);
		s.flush();
		List<RTNMessage> inDumpster = delete.getDumpsterChildren(dumpster.getObjectId(), 0, 10);
		assertEquals("d_m4@x", inDumpster.get(0).getNaturalId());
		assertEquals(1, inDumpster.size());
		assertTrue(doomed.getName(), doomed.getName().startsWith(put4[1] + "|null|")); // the old folder
		delete.deleteMessage(doomed);
		// Committed so the orphan search runs after m4's deletion is written.
		s.getTransaction().commit();
		s.beginTransaction();

		List<com.dorroren.dao.social.Document> orphans = delete.deleteOrphanedDocuments(10);
		// m4's body document is the only one no message uses; a second call returns null once none
		// are left.
		assertEquals(1, orphans.size());
		assertEquals(hash, orphans.get(0).getHash());
		assertNull(ms.documents(s).getDocument(hash, (short) 0));
		assertNull(delete.deleteOrphanedDocuments(10));
		// Removes the recipient and property value that only m4 used, while the ones the other
		// messages share stay.
		delete.deletePooledItems();
		assertNull(ms.recipient(s).getFirstRecipientbyMailDisplay("dora@example.com", "Dora"));
		assertNull(ms.pooledItems(s).getFirstPropertyValue("only-m4"));
		assertEquals("Bob", ms.recipient(s).getFirstRecipientbyMailDisplay("bob@example.com", "Bob").getRecipientDisplay());
		assertEquals("tester", ms.pooledItems(s).getFirstPropertyValue("tester").getValue());
	}
}
