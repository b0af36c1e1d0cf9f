/*
 * Resolves Twitter-style items from metadata properties within one folder. Items whose
 * emailService mentions forward lose their natParent, which moves to the retweet property, so they
 * are handled as top level. Top-level items are looked up through TreeNodesCache and MessageStore,
 * and replies whose parent is stored are matched among that parent's children. When the parent is
 * missing but the item itself is stored, a dummy is promoted; otherwise an unsaved message is
 * built under a newly saved dummy parent placed directly in the folder.
 * handleItemWithExistingParent is static and also serves NBBNonRelatedItems.
 */
package com.dorroren.engine.store.item;

import com.dorroren.caching.TreeNodesCache;
import com.dorroren.caching.UUIDCache;
import com.dorroren.dao.RTNFolder;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.engine.RetainDBStorageEngine;
import com.dorroren.engine.RetainDBStorageUtils;
import com.dorroren.exceptions.FatalRetainServerException;
import com.dorroren.message.dao.MessageStore;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.MetaNames;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.Properties;
import java.util.Set;

import org.hibernate.Session;

public class NBBTwitterItems implements IProcessItem {
	private final static MNLogger log = MNLoggerImpl.getMNLogger(NBBTwitterItems.class);
	private final Session session;
	private final RTNFolder parentFolder;

	public NBBTwitterItems(Session session, RTNFolder parentFolder) {
		this.session = session;
		this.parentFolder = parentFolder;

	}

	public ProcessResult process(Properties meta) throws FatalRetainServerException {

		String uuid = meta.getProperty("uuid");

		// Resolved through UUIDCache with type 0; only the dummy-parent branch attaches it to
		// messages.
		UUIDMapping uuidm = UUIDCache.getOrFetchOrCreateUUIDMapping(meta.getProperty("uuid"), (short) 0, session);

		String ourMessageID = meta.getProperty("msgid");

		String ourParentMessageID = meta.getProperty("natParent");

		String services = meta.getProperty("emailService", "");

		//For this message, detect retweet, OR forward.
		if (services.contains("forward")) {

			if (ourParentMessageID != null) {
				// Writes into the caller's properties: the original parent id is kept under
				// retweet.
				meta.setProperty("retweet", ourParentMessageID);
			}

			ourParentMessageID = null;//Ignore ourparent always

		}

		RTNMessage parentMessage = null;
		RTNMessage currentMessage = null;

		if (StringUtils.isEmpty(ourParentMessageID)) { //Top level

			RTNMessage topMessage = getTopMessage(uuid, ourMessageID);

			// As in NBBNonRelatedItems, a miss returns a null message with treatAsNew true.
			return new ProcessResult((Message) topMessage, topMessage == null, true);
		} else {
			parentMessage = MessageStore.getInstance().process(session).getTopOrMiddleMessage(uuid, ourParentMessageID,
					parentFolder);

			if (parentMessage != null) {

				return handleItemWithExistingParent(ourMessageID, parentMessage);
			} else {
				//No parent. See if we have current message now

				currentMessage = MessageStore.getInstance().process(session).getTopOrMiddleMessage(uuid, ourMessageID,
						parentFolder);

				if (currentMessage != null) {

					// The item is stored although its parent is not, for example because it was
					// earlier created as a dummy parent of another item.
					return handleExistingMessage((Message) currentMessage, meta, ourMessageID);
				}

				log.debug("Neither parent or current exists for twitter.Create fake dummy");

				// The new message and its dummy parent share the same created, delivered, relevant
				// and stored values.
				Message cMessage = new Message();
				cMessage.setUUIDMapping(uuidm);
				cMessage.setCreated(StringUtils.stringToLong(meta.getProperty("created"), 0));

				cMessage.setDelivered(StringUtils.stringToLong(meta.getProperty("delivered"), 0));

				int subtype = StringUtils.stringToShort(RetainDBStorageUtils.getItemTypeAsInt(meta) + "", (short) 0);
				RetainDBStorageUtils.populateItemSpecificDates(meta, cMessage, subtype);
				parentMessage = new Message();
				parentMessage.setSubtype(MetaNames.DUMMY_ITEM); //Dummy parent, this will be updated when parent arrives
				parentMessage.setExpire(subtype);
				parentMessage.setName("DummyParent " + ourMessageID);
				parentMessage.setNaturalId(ourParentMessageID);
				((Message) parentMessage).setUUIDMapping(uuidm);
				parentMessage.setIndexed((short) 1);

				parentMessage.setCreated(cMessage.getCreated());
				parentMessage.setDelivered(cMessage.getDelivered());
				RetainDBStorageUtils.fixRelevantDate(parentMessage, cMessage.getRelevantDate(), cMessage.getCreated());

				parentMessage.setStored(cMessage.getStored());

				// The dummy sits directly under the folder, not under a grouping message.
				parentMessage.setParentContainer(parentFolder);
				cMessage.setParentContainer(parentMessage);
				// Only the dummy parent is saved; cMessage is returned unsaved with its dates
				// already populated, hence callPopulateDates false.
				session.save(parentMessage);

				return new ProcessResult(cMessage, true, false);
			}

		}

	}

	private ProcessResult handleExistingMessage(Message currentMessage, Properties meta, String ourMessageID) {
		// A real message is returned as not new, with dates still to be repopulated.
		if (currentMessage.getSubtype() != MetaNames.DUMMY_ITEM) { //Not a dummy - don't process

			return new ProcessResult(currentMessage, false, true);
		}

		//Must be a dummy message. update the dates and expire

		currentMessage.setExpire(0);
		currentMessage.setIndexed((short) 0);
		RetainDBStorageUtils.populateItemSpecificDates(meta, currentMessage,
				StringUtils.stringToShort(RetainDBStorageUtils.getItemTypeAsInt(meta) + "", (short) 0));
		currentMessage.setNaturalId(ourMessageID);

		// With FIX_GHOST_BUG set, a promoted dummy counts as new only while modified is 0;
		// modified then becomes 1, so a later promotion of the same object is not new.
		boolean forceTreatAsNew = !RetainDBStorageEngine.FIX_GHOST_BUG;

		if (currentMessage.getModified() == 0) {
			forceTreatAsNew = true;
			currentMessage.setModified(1);
		}

		// The message's own id becomes the extra index item; ProcessResult keeps it only when
		// positive.
		return new ProcessResult(currentMessage, forceTreatAsNew, false, currentMessage.getMessageID());
	}

	/**
	 * Returns the child of parentMessage whose natural id equals ourMessageID, as not new;
	 * otherwise a fresh unsaved message attached to parentMessage, as new. A null ourMessageID
	 * throws once there is any child to compare.
	 */
	public static ProcessResult handleItemWithExistingParent(String ourMessageID, RTNMessage parentMessage) {
		Set<RTNMessage> children = parentMessage.getChildMessages();

		RTNMessage result = null;

		if (children != null && !children.isEmpty()) {
			for (RTNMessage rtnMessage : children) {
				if (ourMessageID.equals(rtnMessage.getNaturalId())) {
					result = rtnMessage;

					return new ProcessResult((Message) result, false, true);
				}
			}

		}

		result = new Message();
		result.setParentContainer(parentMessage);

		return new ProcessResult((Message) result, true, true);
	}

	private RTNMessage getTopMessage(String uuid, String ourMessageID) {
		// Same key format and lookup order as NBBNonRelatedItems.getTopMessage.
		String nodeKey = "nbbTop://" + uuid + "/" + parentFolder.getObjectId() + "/" + ourMessageID;

		RTNMessage m = TreeNodesCache.getMessage(nodeKey);

		if (m != null) {

			return m;
		}

		m = MessageStore.getInstance().process(session).getTopMessage(ourMessageID, parentFolder);

		return m;
	}

}
