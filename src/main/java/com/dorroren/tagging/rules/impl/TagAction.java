/*
 * Rule-engine action that attaches one tag definition, chosen by natural key, to a message.
 * performAction needs a Hibernate session set through setSession first. getTagDefinition finds the
 * definition in RuleTagCache, then in the database, or, when newItem is true, creates and saves
 * one. A tag is added only when the message has none with the same natural key, and only then is
 * ACTION returned.
 */
package com.dorroren.tagging.rules.impl;

import com.dorroren.caching.UUIDCache;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.MessageTag;
import com.dorroren.dao.social.TagDef;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.message.dao.TagDao;
import com.dorroren.tagging.rules.exceptions.RuleEngineActionException;
import com.dorroren.tagging.rules.interfaces.ActionResult;
import com.dorroren.tagging.rules.interfaces.NeedsSession;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

public class TagAction extends AbstractBaseAction implements NeedsSession {

	/**
	 * ACTION does not abort later rules but reports a database and index change; NO_ACTION reports
	 * no effect at all.
	 */
	private static final ActionResult ACTION = new ActionResult(false, true, true);
	private static final ActionResult NO_ACTION = new ActionResult(false, false, false);
	
	private volatile  String tagDefName = null;
	private volatile String naturalKey = null;
	private volatile boolean newItem = false;
	
	public String getNaturalKey() {
		return naturalKey;
	}

	public void setNaturalKey(String naturalKey) {
		this.naturalKey = naturalKey;
	}

	public boolean isNewItem() {
		return newItem;
	}

	public void setNewItem(boolean newItem) {
		this.newItem = newItem;
	}

	@Override
	public ActionResult performAction(RTNMessage mm)
			throws RuleEngineActionException {
		
		// setSession must be called before each use; the session is transient and is never created
		// here.
		if (session == null) {
			throw new RuleEngineActionException("Hibernate Session null");
		}
		
		// No natural key, or an unknown key while newItem is false, yields a result with no effect
		// and leaves the message untouched.
		if (getTagDefinition() == null) {
			return new ActionResult(false, false, false);
		}
		
		UUIDMapping appl = UUIDCache.getOrFetchOrCreateUUIDMapping("AutoTagger", (short) 0, session);
		// The message is flagged for update before the duplicate check, so it is flagged even when
		// NO_ACTION is returned.
		mm.setUpdate(true);
		Set<MessageTag> set = mm.getMessageTags();
		// A null tag set is treated as empty, so the loop below finds no match.
		if (set == null) {
			set = new HashSet<MessageTag>();
		} 
		MessageTag m = null;
		// Matching is by natural key, not object identity, so a message carries at most one tag
		// per definition; the first match ends the search.
		for (MessageTag messageTag : set) {
			if (messageTag.getTagdef().getNaturalKey().equals(
					getTagDefinition().getNaturalKey())) {
				m = messageTag;
				break;
			}
		}
		if (m == null) {
			 m = new MessageTag();
			 set.add(m);
			 m.setApplier(appl);
			 m.setApplied(System.currentTimeMillis());
			 m.setValue(null);
			 m.setTagdef(getTagDefinition());
			 m.setParent(mm);
			 m.setComment("Tagged @ " + new Date());
			 // The new tag is saved in the caller's session; committing or flushing it is left to
			 // whoever owns that session.
			 session.save(m);
			 return ACTION;
		}
		return NO_ACTION;
	}

	/**
	 * Lookup order is cache, then TagDao, then creation; each definition found or created is put
	 * in RuleTagCache so later calls skip the database.
	 */
	private TagDef getTagDefinition() {
		if (naturalKey == null) {
			return null;
		} 
		TagDef t = RuleTagCache.getInstance().get(naturalKey);
		if (t != null) {
			return t;
		}
		
		TagDao dao = new TagDao(getSession());
		t = dao.getByNaturalKey(naturalKey);
		if (t != null) {
			RuleTagCache.getInstance().put(naturalKey, t);
		} else {
			UUIDMapping appl = UUIDCache.getOrFetchOrCreateUUIDMapping("AutoTagger", (short) 0, session);
			if (!newItem) {
				return null;
			}
			// The created definition takes its display name from tagDefName and its creator from
			// the "AutoTagger" mapping.
			t = new TagDef(0, appl, 0, tagDefName);
			t.setNaturalKey(naturalKey);
			t.setComment("Created @ " + new Date());
			getSession().save(t);
			RuleTagCache.getInstance().put(naturalKey, t);
		} 
		return t;
	}

	private transient Session session;
	@Override
	public void setSession(Session s) {
		this.session = s;
	}

	public Session getSession() {
		return session;
	}

	@Override
	public String actionToString() {
		return "tag";
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "TagAction [tagDefName=" + tagDefName + ", naturalKey="
				+ naturalKey + ", newItem=" + newItem + ", toString()="
				+ super.toString() + "]";
	}
}
