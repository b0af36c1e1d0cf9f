/*
 * Collects e-mail properties for a message and resolves their values in bulk later.
 * addEmailProperty queues a MessageProperty with its name and order, cacheMap fetches all distinct
 * value strings in one cache lookup, and process attaches the value and message to each queued
 * property.
 */
package com.dorroren.engine;

import com.dorroren.caching.NameValuePropertyCache;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.MessageProperty;
import com.dorroren.dao.social.Name;
import com.dorroren.dao.social.Value;
import com.dorroren.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

public class PropertyQueue {

	public static class EMailPropertyHolder {
		private final MessageProperty property;
		private final String valueString;

		public MessageProperty getProperty() {
			return property;
		}

		public String getValueString() {
			return valueString;
		}

		public EMailPropertyHolder(MessageProperty property, String valueString) {
			this.property = property;
			this.valueString = valueString;
		}
	}

	Set<String> valueKeyList = new HashSet<String>();
	List<EMailPropertyHolder> propertyHolder = new ArrayList<EMailPropertyHolder>();

	public int addEmailProperty(Session hsession, String name, final String value, final int type, int order) {
		// Empty values are skipped without using up an order number: order 3 with "" returns 3,
		// and with "x" returns 4.
		if (StringUtils.isEmpty(value)) return order;

		// The set keeps each distinct string once, but every call still queues its own
		// MessageProperty.
		valueKeyList.add(value);
		final Name nameN = NameValuePropertyCache.getName(name, hsession);

		final MessageProperty mp = new MessageProperty();
		mp.setKeyName(nameN);	// value is resolved later in process()
		mp.setOrder(order);
		mp.setType(type);

		propertyHolder.add(new EMailPropertyHolder(mp, value));

		return order+1;
	}

	private Map<String,Value> map = null;

	public void cacheMap(Session hsession) {
		map = NameValuePropertyCache.getMapOfValues(valueKeyList, hsession);
	}

	public void process(Session hsession, Message message) {
		// process loads the map itself only if cacheMap was not called first; a map that is
		// already loaded is reused as is.
		if (map == null) {
			cacheMap(hsession);
		}
		for (EMailPropertyHolder propertyHolder1 : propertyHolder) {
			MessageProperty mp = propertyHolder1.getProperty();
			Value value = map.get(propertyHolder1.getValueString());
			mp.setKeyValue(value);
			mp.setMessage(message);

			message.getProperties().add(mp);
		}
	}
}
