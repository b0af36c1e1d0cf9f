/*
 * Saves two rules through the singleton RuleEngine to rules.xml, reloads them and runs them on
 * three stored messages. The legal rule needs the subject to contain "merger" and the address book
 * department to be Legal. It tags, marks messages confidential and sets litigation hold. The spam
 * rule aborts on senders ending in @spam.example. The results of process are checked, then the
 * stored flags and tags. tearDown empties the engine's rules so later tests don't run these.
 */
package com.dorroren.tagging.rules.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorroren.dao.RTNID;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.MessageTag;
import com.dorroren.message.dao.MessageDao;
import com.dorroren.tagging.TaggingEnv;
import com.dorroren.tagging.rules.impl.AbortAction;
import com.dorroren.tagging.rules.impl.AddressBookCondition;
import com.dorroren.tagging.rules.impl.ConfidentialAction;
import com.dorroren.tagging.rules.impl.LitigationHoldAction;
import com.dorroren.tagging.rules.impl.MessageMetaCondition;
import com.dorroren.tagging.rules.impl.StandardRule;
import com.dorroren.tagging.rules.impl.TagAction;
import com.dorroren.tagging.rules.interfaces.Action;
import com.dorroren.tagging.rules.interfaces.ActionResult;
import com.dorroren.tagging.rules.interfaces.Condition;
import com.dorroren.tagging.rules.interfaces.Rule;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.cfg.ASConfig;

/** Rules saved to rules.xml and applied to stored messages. */
public class RuleEngineTest {

	static SessionFactory sf;

	@BeforeClass
	public static void setUp() throws Exception {
		// The fixture is built once for the class; the session factory is kept for all tests.
		sf = TaggingEnv.setUp();
	}

	@AfterClass
	public static void tearDown() {
		RuleEngine.getInstance().setRules(Collections.<Rule> emptyList());
	}

	static <T> List<T> list(T... t) {
		return Arrays.asList(t);
	}

	static MessageMetaCondition meta(String field, String op, String phrase) {
		MessageMetaCondition c = new MessageMetaCondition();
		c.setFieldName(field);
		// The operator name is turned into the numeric code the condition stores.
		c.setFieldOperator(RuleUtils.INSTANCE.convertConditionStringToInt(op));
		c.setFieldPhrase(phrase);
		return c;
	}

	static Rule rule(String name, int order, List<Condition> c, List<Action> a) {
		Rule r = new StandardRule();
		r.setName(name);
		r.setOrder(order);
		r.setConditions(c);
		r.setActions(a);
		return r;
	}

	@Test
	public void rulesAreSavedAndApplied() throws Exception {
		AddressBookCondition dept = new AddressBookCondition();
		dept.setFieldName("department");
		dept.setFieldOperator(RuleUtils.INSTANCE.convertConditionStringToInt("is"));
		dept.setFieldPhrase("legal");
		TagAction tag = new TagAction();
		tag.setNaturalKey("merger-review");
		tag.setNewItem(true);
		TagAction unknown = new TagAction(); // no new tag definition: does nothing
		unknown.setNaturalKey("no-such-tag");
		RuleEngine engine = RuleEngine.getInstance();
		engine.setRules(list(
				rule("legal", 0, list(meta("subject", "contains", "merger"), dept),
						list(tag, unknown, new ConfidentialAction(), new LitigationHoldAction())),
				rule("spam", 1, list((Condition) meta("from", "ends", "@spam.example")), list((Action) new AbortAction()))));
		// saveToDB writes rules.xml in the archive path; loadFromDB reads it back, and the count
		// of 2 shows both rules survived the round trip.
		engine.saveToDB();
		String xml = new String(Files.readAllBytes(new File(ASConfig.getCfg().getArchivePath(), "rules.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("merger-review") && xml.contains("AbortAction"));
		engine.loadFromDB();
		assertEquals(2, engine.getRules().size());

		Session s = sf.openSession();
		s.beginTransaction();
		Message hit = TaggingEnv.message(s, "Merger plan", "boss@corp.example");
		Message miss = TaggingEnv.message(s, "Lunch", "boss@corp.example");
		Message spam = TaggingEnv.message(s, "Merger offer", "x@spam.example");
		s.getTransaction().commit();
		s.beginTransaction();
		// hit meets both conditions: its subject contains merger, and UID's department is Legal,
		// although the phrase is lowercase legal. Its actions change the database without
		// aborting.
		ActionResult r = engine.process(hit, s, doc(TaggingEnv.UID));
		assertTrue(r.isAffectsDB() && !r.isAbort());
		// miss fails the subject condition, so no action runs and nothing is written.
		assertFalse(engine.process(miss, s, doc(TaggingEnv.UID)).isAffectsDB());
		// spam's subject also contains merger, but uuid "nobody" has no address book entry, so
		// only the spam rule fires and aborts.
		assertTrue(engine.process(spam, s, doc("nobody")).isAbort());
		s.getTransaction().commit();
		s.close();

		s = sf.openSession();
		MessageDao dao = new MessageDao(s);
		Message m = (Message) dao.getByPrimaryKey(new RTNID(hit.getMessageID()));
		assertTrue(m.isConfidential() && m.isLitigationHold());
		// The rule has two TagActions but one tag is stored, because no-such-tag creates no
		// definition.
		assertEquals(1, m.getMessageTags().size());
		MessageTag mt = m.getMessageTags().iterator().next();
		assertEquals("merger-review", mt.getTagdef().getNaturalKey());
		for (Message other : list(miss, spam)) {
			m = (Message) dao.getByPrimaryKey(new RTNID(other.getMessageID()));
			assertFalse(m.isConfidential() || m.isLitigationHold());
			assertTrue(m.getMessageTags().isEmpty());
		}
		s.close();
	}

	/**
	 * The document metadata carries the uuid that the address book condition looks up.
	 */
	static ASDoc doc(String uuid) {
		ASDoc d = new ASDoc();
		d.getMeta().setProperty("uuid", uuid);
		d.getMeta().setProperty("emailSystem", "gw");
		return d;
	}
}
