/*
 * Applies or removes one tag definition on a set of messages, working on a caller-owned session in
 * batches of 100 IDs. Each batch loads the messages with their tags and can add descendant
 * messages. It then asks the resolver about each message and saves or deletes MessageTag rows.
 * Finally it updates the search index and queues the changed messages on the broker. Every batch
 * ends by committing, beginning a new transaction and clearing the session, so the caller must
 * have a transaction open and is left with a new one.
 */
package com.dorroren.tagging;

import com.dorroren.caching.UUIDCache;
import com.dorroren.cfg.model.InternalUID;
import com.dorroren.dao.RTNID;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.MessageTag;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.engine.EngineUtils;
import com.dorroren.message.dao.TagDao;
import com.pelvidex.archive.MetaNames;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

public class TagMessage {
	
	private final Session session;
	
	public TagMessage(Session session)
    {
        this.session = session;
    }
	/**
	 * Applies a tag and sets the value of the tag.
	 * 
	 * @param input
	 * @param value
	 * @param applier
	 * @param comment
	 */
    public void tagMessagesFromID(ApplyRemoveTag input, String value, InternalUID applier, String comment) {
		// Drops duplicate IDs while keeping the order in which they first appear.
		Set<RTNID> messageSet = new LinkedHashSet<RTNID>(input.getMessageDBIDs());
		List<RTNID> sourceList = new ArrayList<RTNID>(messageSet);
		UUIDMapping appl = UUIDCache.getOrFetchOrCreateUUIDMapping(applier
				.getInternalUID(), (short) 0, session);
		List<RTNID> subList;
		int fromIndex = 0; 
		// The batch window holds at most 100 IDs. With 250 IDs the windows are 0-100, 100-200 and
		// 200-250; then fromIndex is 250, which is past 249, and the loop ends.
		int toIndex = sourceList.size() < 100 ? sourceList.size() : 100;
		do {
			subList = sourceList.subList(fromIndex, toIndex);

			// An empty ID list gives an empty first window, and the method leaves without
			// committing.
			if (subList.isEmpty()) {
				break; // get out.
			}

			List<RTNMessage> messages = getTagDao().getAllMessagesAndTagsByMessagePK(
					subList);

			loopAndGrabChildrenAsNeeded(input, messages);
			// Starts with every loaded message; a message is removed when the resolver refuses it
			// or its value is unchanged.
			List<RTNMessage> needsIndexUpdate = new ArrayList<RTNMessage>(messages);
			for (int i = 0; i < messages.size(); i++) {
				RTNMessage rtnMessage = messages.get(i);
				if (input.getResolver().okToApply(input.getTagDefinition(), rtnMessage, this.session)){
					Set<MessageTag> set = this.getTags(rtnMessage);
					MessageTag m = null;
					for (MessageTag messageTag : set) {
						if (messageTag.getTagdef().getNaturalKey().equals(
								input.getTagDefinition().getNaturalKey())) {
							//found an old one
							m = messageTag;
							// Null-safe comparison: null equals null, so applying the same value
							// again does not reindex the message.
							if (value == null ? messageTag.getValue() == null : value.equals(messageTag.getValue()))
							{
								//do not update search index because not changing message tag for search purposes
								needsIndexUpdate.remove(rtnMessage);
							}
							break; // get out
						}
					}
					// if null we did not find it
					if (m == null) {
						// Applier and time are set only on a new tag, so applying it again keeps
						// the original applier and time.
						m = new MessageTag();
					    set.add(m);
						m.setApplier(appl);
						m.setApplied(System.currentTimeMillis());
					}
					
					m.setValue(value);//even unchanged gets resaved
					m.setTagdef(input.getTagDefinition());
					m.setParent(rtnMessage);
					m.setComment(comment);
					session.save(m);
				} else needsIndexUpdate.remove(rtnMessage);
			}
			// update search index and broker.

			List<Boolean> hasTag = new ArrayList<Boolean>();
			// One TRUE for each message to reindex, since every remaining message now carries the
			// tag.
			for (int i = 0; i < needsIndexUpdate.size(); i++) {
				hasTag.add(Boolean.TRUE);
			}
			this.triggerIndexUpdate(needsIndexUpdate, hasTag);

			fromIndex = toIndex;
			toIndex += 100;// increment
			if (toIndex > sourceList.size()) {
				// overflow
				toIndex = sourceList.size();
			}

			// Commits each batch separately and clears the session to keep memory bounded; objects
			// loaded earlier become detached.
			session.getTransaction().commit();
			session.getTransaction().begin();
			session.clear(); // clear the session because this can get big and
								// messy.
		} while (fromIndex <= (sourceList.size() - 1));

	}

	public void unTagMessagesFromID(ApplyRemoveTag input) {

		Set<RTNID> messageSet = new LinkedHashSet<RTNID>(input.getMessageDBIDs());
		List<RTNID> sourceList = new ArrayList<RTNID>(messageSet);
		List<RTNID> subList;
		int fromIndex = 0; 
		int toIndex = sourceList.size() < 100 ? sourceList.size() : 100;
		do {
			subList = sourceList.subList(fromIndex, toIndex);// set the variables

			if (subList.isEmpty()) {
				break; // get out.
			}

			List<RTNMessage> messages = getTagDao().getAllMessagesAndTagsByMessagePK(subList);

			loopAndGrabChildrenAsNeeded(input, messages);

			Set<RTNMessage> relevant = new LinkedHashSet<RTNMessage>();
			List<Boolean> hasTag = new ArrayList<Boolean>();
			for (RTNMessage rtnMessage : messages) {
				if (input.getResolver().okToApply(input.getTagDefinition(), rtnMessage, this.session)){

					// Works on a copy because the loop removes entries from the message's own tag
					// set.
					Set<MessageTag> set = new HashSet<MessageTag>(this
							.getTags(rtnMessage));// we need copy here
					boolean tagm = false;
					Iterator<MessageTag> it = set.iterator();
					while (it.hasNext()) {
						MessageTag messageTag = it.next();
						if (messageTag.getTagdef().getNaturalKey().equals(
								input.getTagDefinition().getNaturalKey())) {
							session.delete(messageTag);
							rtnMessage.getMessageTags().remove(messageTag);
							relevant.add(rtnMessage);
						} else {
							// Records that the message still has at least one other tag.
							tagm = true;
						}
						
					}
					// Adds one flag for each newly relevant message, in the same order as
					// relevant. A message seen a second time adds nothing, because its matching
					// tag is already gone.
					if (relevant.contains(rtnMessage) && hasTag.size() < relevant.size()) hasTag.add(Boolean.valueOf(tagm));
					
				}
			}
			messages = new ArrayList<RTNMessage>(relevant);
			triggerIndexUpdate(messages, hasTag);

			fromIndex = toIndex;// set the variables
			toIndex += 100;// set the variables

			if (toIndex > sourceList.size()) {
				// overflow
				toIndex = sourceList.size();
			}
			session.getTransaction().commit();
			session.getTransaction().begin();
			session.clear(); // clear the session because this can get big and
								// messy.
		} while (fromIndex <= (sourceList.size() - 1));

	}

	
	private TagDao getTagDao() {
		return new TagDao(this.session);
	}

	private Set<MessageTag> getTags(RTNMessage rtnMessage) {
		return rtnMessage.getMessageTags() != null ? rtnMessage
				.getMessageTags() : new HashSet<MessageTag>();
	}

	private void triggerIndexUpdate(List<RTNMessage> needsIndexUpdate, List<Boolean> hasTag) {
		// Flushes pending saves and deletes before the DAO's index update, and flushes again after
		// it.
		session.flush();
		getTagDao().triggerIndexingUpdate(needsIndexUpdate,
				hasTag);
		session.flush();
		for (RTNMessage rtnMessage : needsIndexUpdate) {
			EngineUtils.getBroker().addEMailToQueue(
					rtnMessage.getObjectId().getId());
		}
	}
	
	/**
	 * Walks the child tree level by level from the given message. Every descendant is visited, but
	 * group items are left out of the result, and the map keyed by object ID removes duplicates.
	 * The starting message is not included.
	 */
	public static Collection<RTNMessage> retrieveChildrenOfGroup(RTNMessage groupMessage) {
		List<RTNMessage> childrenToAnalyze = new ArrayList<RTNMessage>();
		childrenToAnalyze.add(groupMessage);
		Map<RTNID,RTNMessage> descendents = new HashMap<RTNID,RTNMessage>();
		List<RTNMessage> moreChildren = new ArrayList<RTNMessage>();
		while (true){
			for (RTNMessage aMessage : childrenToAnalyze){
				Set<RTNMessage> set = aMessage.getChildMessages();
				if (set == null){
					continue;
				}
				if (set.isEmpty()){
					continue;
				}
				for (RTNMessage rtnMessage : set) {
					if (rtnMessage.getSubtype() != MetaNames.GROUP_ITEM){
						descendents.put(rtnMessage.getObjectId(), rtnMessage);
					}
					moreChildren.add(rtnMessage);
				}
			}
			if (moreChildren.isEmpty()){
				break;
			}else{
				childrenToAnalyze.clear();
				childrenToAnalyze.addAll(moreChildren);
				moreChildren.clear();
			}
		}
		
		return descendents.values();
	}


	public static boolean unusualItem(RTNMessage email) {
		return email.getSubtype() == MetaNames.GROUP_ITEM
				|| email.getSubtype() == MetaNames.DUMMY_ITEM;
	}

	protected void loopAndGrabChildrenAsNeeded(ApplyRemoveTag input,
			List<RTNMessage> messages) {
		// j is fixed at the last original index, so children appended here are not expanded again;
		// retrieveChildrenOfGroup already covers every level.
		int j = messages.size() - 1;
		for (int ii = 0; ii <= j; ii++) {
			RTNMessage parent = messages.get(ii);
			// Group and dummy items get their children added even when includeChildren is false.
			if (input.isIncludeChildren() || unusualItem(parent)) {
				messages.addAll(TagMessage.retrieveChildrenOfGroup(parent));
			}
		}
	}
}
