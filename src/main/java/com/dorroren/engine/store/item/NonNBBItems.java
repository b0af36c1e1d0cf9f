/*
 * Looks up a plain item by msgid and box type under a parent folder or message through
 * MessageStore. It reports the item as new when there is no match, and always marks dates for
 * repopulation. When performance counting is on, the lookup is timed with perfTL.
 */
package com.dorroren.engine.store.item;

import com.dorroren.dao.RTNContainer;
import com.dorroren.dao.social.Message;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.engine.RetainDBStorageEngine;
import com.dorroren.engine.RetainDBStorageUtils;
import com.dorroren.message.dao.MessageStore;

import java.util.Properties;

import org.hibernate.Session;

public class NonNBBItems implements IProcessItem {
	private final Session session;
	private final RTNContainer parentFolderOrMessage;

	public NonNBBItems(Session session, RTNContainer parentFolderOrMessage) {
		this.session = session;
		this.parentFolderOrMessage = parentFolderOrMessage;

	}

	@Override
	public ProcessResult process(Properties meta) {
		// The box type number is passed as its decimal string, for example 3 becomes "3".
		String boxType = RetainDBStorageUtils.getBoxTypeAsInt(meta) + "";
		String msgid = meta.getProperty("msgid");

		Message m = getMessageFromDB(msgid, boxType, parentFolderOrMessage);

		return new ProcessResult(m, m == null, true);
	}

	protected Message getMessageFromDB(String msgid, String boxType, RTNContainer parent) {
		if (EngineGlobals.PERFORMANCE_COUNTER) {
			// start and stop share the label getMessageFromDB so the two calls pair up.
			RetainDBStorageEngine.perfTL.start("getMessageFromDB");
		}

		Message email = (Message) MessageStore.getInstance().process(session).getMessageFromDB(msgid, boxType, parent);

		if (EngineGlobals.PERFORMANCE_COUNTER) {
			RetainDBStorageEngine.perfTL.stop("getMessageFromDB");
		}

		return email;
	}

}
