/*
 * Resolves an item from its metadata properties within one parent folder. An item with no
 * natParent is a top message: it is looked up first in TreeNodesCache, then through MessageStore,
 * and reported as new when neither finds it. An item with a natParent needs that parent already
 * stored, found by uuid; NBBTwitterItems.handleItemWithExistingParent then matches or creates the
 * child.
 */
package com.dorroren.engine.store.item;

import com.dorroren.caching.TreeNodesCache;
import com.dorroren.dao.RTNFolder;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.Message;
import com.dorroren.exceptions.FatalRetainServerException;
import com.dorroren.message.dao.MessageStore;
import com.dorroren.utils.StringUtils;

import java.util.Properties;

import org.hibernate.Session;

public class NBBNonRelatedItems implements IProcessItem {
	private final Session session;
	private final RTNFolder parentFolder;

	public NBBNonRelatedItems(Session session, RTNFolder parentFolder) {
		super();
		this.session = session;

		this.parentFolder = parentFolder;
	}

	@Override
	public ProcessResult process(Properties meta) throws FatalRetainServerException {
		String uuid = meta.getProperty("uuid");

		String ourMessageID = meta.getProperty("msgid");

		String ourParentMessageID = meta.getProperty("natParent");

		RTNMessage parentMessage = null;

		if (StringUtils.isEmpty(ourParentMessageID)) { //Top level
			RTNMessage topMessage = getTopMessage(uuid, ourMessageID);

			// A miss yields a ProcessResult whose message is null and whose treatAsNew is true;
			// dates are marked for repopulation either way.
			return new ProcessResult((Message) topMessage, topMessage == null, true);
		} else {
			parentMessage = MessageStore.getInstance().process(session).getTopOrMiddleMessage(uuid, ourParentMessageID,
					parentFolder);

			if (parentMessage != null) {
				return NBBTwitterItems.handleItemWithExistingParent(ourMessageID, parentMessage);
			} else {
				// No dummy parent is created here, so a child arriving before its parent fails
				// with this exception.
				throw new FatalRetainServerException("NBB NonRelated Item does not have parent stored yet");
			}
		}

	}

	private RTNMessage getTopMessage(String uuid, String ourMessageID) {
		String nodeKey = "nbbTop://" + uuid + "/" + parentFolder.getObjectId() + "/" + ourMessageID;

		RTNMessage m = TreeNodesCache.getMessage(nodeKey);

		if (m != null) {

			return m;
		}

		// On a cache miss the store lookup uses only the message id and folder.
		m = MessageStore.getInstance().process(session).getTopMessage(ourMessageID, parentFolder);

		return m;
	}

}
