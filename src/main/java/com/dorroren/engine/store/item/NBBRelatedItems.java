/*
 * Places a threaded item under a grouping message that MessageStore finds or creates per threadID
 * and uuid. Real messages are reused from the group's descendants, and dummy placeholders are
 * created for parents not yet seen. process searches the group's tree through a lazily built
 * natural-id map, then returns an existing non-dummy message, builds a new one, or promotes a
 * dummy into the real item. Each new or promoted item is attached to its parent or the grouping
 * message, and the group's dates move earlier when the item is older. The map is filled once per
 * instance, so one instance serves one group.
 */
package com.dorroren.engine.store.item;

import com.dorroren.dao.RTNFolder;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.Message;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.engine.RetainDBStorageEngine;
import com.dorroren.engine.RetainDBStorageUtils;
import com.dorroren.exceptions.FatalRetainServerException;
import com.dorroren.message.dao.MessageStore;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.MetaNames;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.hibernate.Session;

public class NBBRelatedItems implements IProcessItem {
	private final RTNFolder parentFolder;
	private final Session session;
	private static final MNLogger log = MNLoggerImpl.getMNLogger(NBBRelatedItems.class);
	/**
	 * Read once at class load from config/misc key debug,nbb.related; only the value 1 turns on
	 * the extra logging.
	 */
	private static final boolean DEBUG = EngineGlobals.safeReturnString("config/misc",
			"debug,nbb.related", "0").equals("1");

	public NBBRelatedItems(RTNFolder parentFolder, Session session) {
		super();
		this.parentFolder = parentFolder;
		this.session = session;
	}

	@Override
	public ProcessResult process(Properties meta) throws FatalRetainServerException {
		boolean callPopulateDates = true;
		// The item type number is turned into a string and parsed back as a short, defaulting to 0
		// when parsing fails; it becomes the expire value of the group and of any dummies.
		int subtype = StringUtils.stringToShort(RetainDBStorageUtils.getItemTypeAsInt(meta) + "", (short) 0);
		String threadID = meta.getProperty("threadID");

		String uuid = meta.getProperty("uuid");
		String ourMessageID = meta.getProperty("msgid");
		long indexAddition = -1;
		RTNMessage parentMessage = null;
		String ourParentMessageID = meta.getProperty("natParent");
		RTNMessage groupingMessage = getOrCreateGroupingMessage(threadID, uuid);

		// The grouping message's expire field always takes the subtype of the item being processed
		// now.
		if (groupingMessage.getExpire() != subtype) {
			groupingMessage.setExpire(subtype);
		}

		if (DEBUG) {
			log.info("Find messageID=" + ourMessageID + ", threadID=" + threadID + ", parentMID:" + ourParentMessageID
					+ " under " + groupingMessage.getObjectId());

		}

		// The first lookup builds the children map from this grouping message; later lookups on
		// the same instance reuse that map whatever group is passed.
		Message ourMessage = getExistingMessage(ourMessageID, groupingMessage);

		if (ourMessage != null) {
			if (DEBUG) {
				log.info("Message exists already, and not dummy");
			}

			// A real stored message is returned unchanged; a dummy skips the next block and
			// reaches the replacement branch below.
			if (!isDummyMessage(ourMessage)) {

				boolean forceTreatAsNew = true;

				// With FIX_GHOST_BUG set, an existing message is reported as not new; otherwise it
				// is still treated as new.
				if (RetainDBStorageEngine.FIX_GHOST_BUG) { //Workaround for ghost bug
					forceTreatAsNew = false;

				}

				return new ProcessResult(ourMessage, forceTreatAsNew, false);
			}
		}

		if (ourMessage == null) {

			if (DEBUG) {
				log.info("Message did not exist already....");
			}

			ourMessage = new Message();
			ourMessage.setCreated(StringUtils.stringToLong(meta.getProperty("created"), 0));

			ourMessage.setDelivered(StringUtils.stringToLong(meta.getProperty("delivered"), 0));
			RetainDBStorageUtils.populateItemSpecificDates(meta, ourMessage, subtype);

			// The new message shares the grouping message's UUID mapping, which requires the group
			// to be a Message.
			ourMessage.setUUIDMapping(((Message) groupingMessage).getUUIDMapping());

			// Only a null natParent attaches straight to the group; an empty string goes through
			// the parent lookup instead.
			if (ourParentMessageID == null) {
				if (DEBUG) {
					log.debug("Message has null parent provided, attach to groupItem");
				}

				ourMessage.setParentContainer(groupingMessage);
				updateGroupMessage(groupingMessage, ourMessage);
			} else {

				if (DEBUG) {
					log.info("Check for existing parent with mid=" + ourParentMessageID);
				}
				parentMessage = getExistingMessage(ourParentMessageID, groupingMessage);

				if (parentMessage == null) {

					if (DEBUG) {

						log.info("Parent not there - create dummy parent and attach to groupitem");
					}
					// The dummy carries the parent's natural id and hangs under the group, so the
					// real parent can find and promote it when it arrives.
					parentMessage = createDummy(subtype, ourMessageID, threadID, ourParentMessageID, groupingMessage,
							ourMessage);

				} else {
					if (DEBUG) {
						log.info("Yes, parent exists");
					}
				}

				ourMessage.setParentContainer(parentMessage);
				updateGroupMessage(groupingMessage, ourMessage);
				// Saving the parent persists a newly created dummy; the child is not saved here
				// but returned in the result.
				session.save(parentMessage);
			}
		} else {

			if (DEBUG) {
				log.info("Original message exists, but is a dummy. Replace it...");
			}

			// Clearing expire and indexed removes the markers createDummy set (indexed 1, expire
			// equal to subtype).
			ourMessage.setExpire(0);
			ourMessage.setIndexed((short) 0);
			// The dummy's existing id goes into the result as an extra index item, and dates are
			// populated right here, so the result asks not to repopulate them.
			indexAddition = ourMessage.getMessageID();

			RetainDBStorageUtils.populateItemSpecificDates(meta, ourMessage,
					StringUtils.stringToShort(RetainDBStorageUtils.getItemTypeAsInt(meta) + "", (short) 0));
			callPopulateDates = false;
			ourMessage.setNaturalId(ourMessageID);
			ourMessage.setThread(threadID);

			if (DEBUG) {
				log.info("Look for it's parent ... " + ourParentMessageID);
			}
			parentMessage = null;

			if (ourParentMessageID != null) {
				parentMessage = getExistingMessage(ourParentMessageID, groupingMessage);
			} else { //Our message is the top level (no natparent)
				// With no natParent the promoted item hangs directly under the grouping message.
				parentMessage = groupingMessage;
			}

			if (parentMessage == null) {
				if (DEBUG) {

					log.info("Parent missing, create a dummy parent...");
				}
				parentMessage = createDummy(subtype, ourMessageID, threadID, ourParentMessageID, groupingMessage,
						ourMessage);
			}

			if (DEBUG) {
				log.info("Attach Message to parent");
			}
			ourMessage.setParentContainer(parentMessage);
			updateGroupMessage(groupingMessage, ourMessage);
			session.save(parentMessage);

		}

		// treatAsNew is true on both paths here; indexAddition stays -1 for brand-new messages,
		// and ProcessResult keeps only positive ids.
		return new ProcessResult(ourMessage, true, callPopulateDates, indexAddition);
	}

	/*
	 * We don't use a dummy date for the container. We use something that should be relevant
	 */
	private void updateGroupMessage(RTNMessage destMessage, RTNMessage sourceMessage) {
		// Example: group created 100, item created 80 means update, and both group dates are then
		// copied from the item, delivered included. Item dates of 0 never trigger an update.
		boolean update = (sourceMessage.getCreated() > 0 && sourceMessage.getCreated() < destMessage.getCreated())
				|| (sourceMessage.getDelivered() > 0 && sourceMessage.getDelivered() < destMessage.getDelivered());

		if (update) {
			destMessage.setCreated(sourceMessage.getCreated());
			destMessage.setDelivered(sourceMessage.getDelivered());
			RetainDBStorageUtils.fixRelevantDate(destMessage, sourceMessage.getRelevantDate(), sourceMessage.getCreated());
		}
	}

	private boolean isDummyMessage(RTNMessage ourMessage) {
		if (ourMessage.getSubtype() == MetaNames.DUMMY_ITEM) {
			return true;
		}

		return false;
	}

	private Map<String, Message> allChildrenOfGroup = null;

	/**
	 * Returns null when no mapped descendant has this natural id; when two descendants share a
	 * natural id, the one visited later wins.
	 */
	private Message getExistingMessage(String messageID, RTNMessage groupMessage) {

		if (allChildrenOfGroup == null) {

			allChildrenOfGroup = new HashMap<String, Message>();

			retrieveChildrenOfGroup(groupMessage);
		}

		return allChildrenOfGroup.get(messageID);
	}

	/**
	 * Level-by-level walk of the group's tree that maps every descendant's natural id, grouping
	 * items included, unlike the private overload.
	 */
	protected void retrieveChildrenOfGroup(RTNMessage groupMessage, String parentMessageID, String messageID) {
		List<RTNMessage> childrenToAnalyze = new ArrayList<RTNMessage>();
		childrenToAnalyze.add(groupMessage);

		List<RTNMessage> moreChildren = new ArrayList<RTNMessage>();

		while (true) {

			for (RTNMessage aMessage : childrenToAnalyze) {
				Set<RTNMessage> set = aMessage.getChildMessages();

				if (set != null && !set.isEmpty()) {
					for (RTNMessage rtnMessage : set) {

						allChildrenOfGroup.put(rtnMessage.getNaturalId(), (Message) rtnMessage);
						moreChildren.add(rtnMessage);

					}
				}
			}

			if (moreChildren.isEmpty()) {
				return;
			} else {
				childrenToAnalyze.clear();
				childrenToAnalyze.addAll(moreChildren);
				moreChildren.clear();

			}
		}

	}

	/**
	 * Same breadth-first walk, but nested GROUP_ITEM messages are only descended into and never
	 * entered in the map, so lookups cannot return a grouping message.
	 */
	private void retrieveChildrenOfGroup(RTNMessage groupMessage) {
		List<RTNMessage> childrenToAnalyze = new ArrayList<RTNMessage>();
		childrenToAnalyze.add(groupMessage);

		List<RTNMessage> moreChildren = new ArrayList<RTNMessage>();

		while (true) {

			for (RTNMessage aMessage : childrenToAnalyze) {
				Set<RTNMessage> set = aMessage.getChildMessages();

				if (set != null && !set.isEmpty()) {
					for (RTNMessage rtnMessage : set) {

						if (rtnMessage.getSubtype() != MetaNames.GROUP_ITEM) {
							allChildrenOfGroup.put(rtnMessage.getNaturalId(), (Message) rtnMessage);
						}
						moreChildren.add(rtnMessage);

					}
				}
			}

			// The walk stops at the first level that yields no children.
			if (moreChildren.isEmpty()) {
				return;
			} else {
				childrenToAnalyze.clear();
				childrenToAnalyze.addAll(moreChildren);
				moreChildren.clear();

			}
		}

	}

	private RTNMessage getOrCreateGroupingMessage(String threadID, String uuid) {
		RTNMessage groupMessage = MessageStore.getInstance().process(session).getOrCreateGroupMessage(threadID, uuid,
				parentFolder);
		return groupMessage;
	}

	/**
	 * Builds an unsaved DUMMY_ITEM placeholder under the grouping message. It carries the parent's
	 * natural id, the child's created, delivered, relevant and stored values, and the group's UUID
	 * mapping. Indexed 1 and expire equal to subtype mark it until the real parent replaces it.
	 * The name uses the child's id, not the parent's.
	 */
	private RTNMessage createDummy(int subtype, String ourMessageID, String threadID, String ourParentMessageID,
			RTNMessage groupingMessage, Message ourMessage) {
		RTNMessage parentMessage = new Message();

		parentMessage.setSubtype(MetaNames.DUMMY_ITEM); //Dummy parent, this will be updated when parent arrives
		parentMessage.setExpire(subtype);
		parentMessage.setName("DummyParent " + ourMessageID);
		((Message) parentMessage).setThread(threadID);
		parentMessage.setNaturalId(ourParentMessageID);
		((Message) parentMessage).setUUIDMapping(((Message) groupingMessage).getUUIDMapping());
		parentMessage.setIndexed((short) 1);

		parentMessage.setCreated(ourMessage.getCreated());
		parentMessage.setDelivered(ourMessage.getDelivered());
		RetainDBStorageUtils.fixRelevantDate(parentMessage, ourMessage.getRelevantDate(), ourMessage.getCreated());

		parentMessage.setStored(ourMessage.getStored());
		parentMessage.setParentContainer(groupingMessage);
		return parentMessage;
	}
}
