/*
 * Exercises manual tagging and confidential rights against the TaggingEnv fixture in one test. It
 * stores two messages and two tag definitions, tags message a twice with the same definition
 * (without a value, then with one) and tags b with the other definition. It then checks the
 * definition listing, the stored tag and hasTag flag, the removal of the tag from a only, and the
 * ConfidentialRights checks and confidential flag. tearDown clears the singleton tag caches and
 * rights so that later tests start without this user's entries.
 */
package com.dorroren.tagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.Test;

import com.dorroren.cfg.model.InternalUID;
import com.dorroren.confidential.ConfidentialRights;
import com.dorroren.confidential.InsecureConfidentialResolver;
import com.dorroren.dao.RTNID;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.MessageTag;
import com.dorroren.dao.social.TagDef;
import com.dorroren.message.dao.MessageDao;

/** Tag definitions, manual tags and confidential rights on stored messages. */
public class ManualTaggingTest {

	@AfterClass
	public static void tearDown() {
		TagCache.getInstance().clearGlobalTagCache();
		TagCache.getInstance().clearGroupTag(new InternalUID(TaggingEnv.UID));
		ConfidentialRights.getInstance().clearAll();
	}

	@Test
	public void tagDefinitionsTagsAndConfidentialRights() throws Exception {
		SessionFactory sf = TaggingEnv.setUp();
		TagDefinitionResolver resolver = new InsecureTagDefinitionResolver();
		Session s = sf.openSession();
		s.beginTransaction();
		Message a = TaggingEnv.message(s, "Contract", "a@corp.example");
		Message b = TaggingEnv.message(s, "Lunch", "b@corp.example");
		Tag tag = new Tag(s);
		TagDef def = define(tag, "project-x");
		TagDef other = define(tag, "other");
		// Committed first, so the messages and definitions are stored before tagging runs in a new
		// transaction.
		s.getTransaction().commit();
		s.beginTransaction();
		List<RTNID> ids = Arrays.asList(new RTNID(a.getMessageID()));
		InternalUID me = new InternalUID(TaggingEnv.UID);
		tag.tags().tagMessagesFromID(new ApplyRemoveTag(ids, def, false, resolver), null, me, "by hand");
		// applied again: the tag without a value gets one
		tag.tags().tagMessagesFromID(new ApplyRemoveTag(ids, def, false, resolver), "urgent", me, "by hand");
		tag.tags().tagMessagesFromID(new ApplyRemoveTag(Arrays.asList(new RTNID(b.getMessageID())), other, false, resolver), null, me, "");
		s.getTransaction().commit();
		s.close();

		// listed as a global tag and as one of its creator's (group) tags
		List<TagDef> defs = new Tag(null).definition().getGlobalGroupAndUserDefinitionsForUser(new InternalUID(TaggingEnv.UID), resolver);
		// Two definitions were created, so four entries fit the listing described above: each
		// definition as a global tag and as one of its creator's group tags.
		assertEquals(4, defs.size());
		assertEquals("project-x", defs.get(2).getNaturalKey());
		s = sf.openSession();
		// A new session, so the message and its tags are read from the database and not from the
		// session that tagged them.
		Message m = (Message) new MessageDao(s).getByPrimaryKey(new RTNID(a.getMessageID()));
		// Tagging a twice with the same definition leaves one tag; the second call only set its
		// value to urgent.
		assertEquals(1, m.getMessageTags().size());
		MessageTag mt = m.getMessageTags().iterator().next();
		assertEquals("urgent", mt.getValue());
		assertEquals(def.getId(), mt.getTagdef().getId());
		assertTrue(m.isHasTag());
		s.beginTransaction();
		// removed from a only; b's tag of another definition stays
		List<RTNID> ba = Arrays.asList(new RTNID(b.getMessageID()), new RTNID(a.getMessageID()));
		new Tag(s).tags().unTagMessagesFromID(new ApplyRemoveTag(ba, def, false, resolver));
		s.getTransaction().commit();
		// Clearing the session forces the reloads below to read what the untag committed.
		s.clear();
		m = (Message) new MessageDao(s).getByPrimaryKey(new RTNID(a.getMessageID()));
		assertTrue(m.getMessageTags().isEmpty());
		assertFalse(m.isHasTag());
		assertEquals(1, new MessageDao(s).getByPrimaryKey(new RTNID(b.getMessageID())).getMessageTags().size());
		s.close();

		ConfidentialRights rights = ConfidentialRights.getInstance();
		// The two rights are the fixture's UserUID rows: user uid-boss and group auditors.
		assertEquals(2, rights.get(TaggingEnv.UID).size());
		// A check passes when the user list holds uid-boss, or for group auditors even with an
		// empty list; uid-other with group staff matches neither right.
		assertTrue(rights.check(TaggingEnv.UID, Arrays.asList("uid-boss"), "staff"));
		assertTrue(rights.check(TaggingEnv.UID, Collections.<String> emptyList(), "auditors"));
		assertFalse(rights.check(TaggingEnv.UID, Arrays.asList("uid-other"), "staff"));
		String[] items = { a.getMessageID() + "" };
		// Items are message IDs as strings; true marks them confidential and the call with false
		// clears the mark again.
		rights.tagMessagesFromID(sf, items, true, new InsecureConfidentialResolver(), false);
		assertTrue(confidential(sf, a));
		assertFalse(confidential(sf, b));
		rights.tagMessagesFromID(sf, items, false, new InsecureConfidentialResolver(), false);
		assertFalse(confidential(sf, a));
	}

	static TagDef define(Tag tag, String key) {
		// The template from newTagDefinition gets the key set as its natural key before
		// setOrCreate stores it, and the assertion fails the test if no definition comes back.
		TagDef ex = tag.definition().newTagDefinition(new InternalUID(TaggingEnv.UID), key, 0);
		ex.setNaturalKey(key);
		TagDef def = tag.definition().setOrCreate(ex, new InsecureTagDefinitionResolver());
		assertNotNull(def);
		return def;
	}

	/**
	 * Opens its own session and closes it in finally, so the flag is read from the database after
	 * the earlier commits.
	 */
	static boolean confidential(SessionFactory sf, Message m) {
		Session s = sf.openSession();
		try {
			return new MessageDao(s).getByPrimaryKey(new RTNID(m.getMessageID())).isConfidential();
		} finally {
			s.close();
		}
	}
}
