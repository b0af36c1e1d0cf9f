/*
 * Queues the recipients of a message and links them in bulk. addRecipient records a
 * MessageRecipient with its type and a lookup key, and cacheMap resolves every collected recipient
 * through RecipientPropertyCache in one call. process then fills in the message and recipient for
 * each queued entry and adds it to the message.
 */
package com.dorroren.engine;

import com.dorroren.caching.RecipientPropertyCache;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.MessageRecipient;
import com.dorroren.dao.social.Recipient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

public class RecipientQueue {

	public static class RecipientPropertyHolder {
		private final MessageRecipient property;
		private final String valueString;//lookup key of the recipient

		public MessageRecipient getProperty() {
			return property;
		}

		public String getValueString() {
			return valueString;
		}

		public RecipientPropertyHolder(MessageRecipient property, String valueString) {
			this.property = property;
			this.valueString = valueString;
		}
	}

	Set<String> valueKeyList = new HashSet<String>();
	List<RecipientPropertyHolder> propertyHolder = new ArrayList<RecipientPropertyHolder>();
	Set<Recipient> recipientSet = new HashSet<Recipient>();


	public void addRecipient(Recipient dummyRecipient, int rtype) {

		String recipientNodekey = getKey(dummyRecipient);

		valueKeyList.add(recipientNodekey);

		final MessageRecipient mr = new MessageRecipient();	//the recipient is set later in process()
		mr.setType(rtype);

		propertyHolder.add(new RecipientPropertyHolder(mr, recipientNodekey));
		recipientSet.add(dummyRecipient);
	}
	
	private static String getKey(Recipient dummyRecipient){
		// Joins display name, mail and UUID with "//"; for example, display "A", mail "m" and UUID
		// "u1" give "A//m//u1". process looks recipients up by this string, so the cache map must
		// use the same key form.
		return dummyRecipient.getRecipientDisplay() + "//" + dummyRecipient.getRecipientMail() + "//" + dummyRecipient.getUuid();
	}

	private Map<String,Recipient> map = null;

	public void cacheMap(Session hsession) {
		map = RecipientPropertyCache.getMapOfValues(recipientSet, hsession);
	}

	public void process(Session hsession, Message message) {
		if (map == null) {
			cacheMap(hsession);
		}
		for (RecipientPropertyHolder propertyHolder1 : propertyHolder) {
			MessageRecipient old = propertyHolder1.getProperty();
			// A key missing from the map gives null, which is set on the MessageRecipient as is.
			Recipient r = map.get(propertyHolder1.getValueString());
			old.setMessage(message);
			old.setRecipient(r);
			message.getMessageRecipients().add(old);
		}
	}
}
