/*
 * Loads messages read-only through the Hibernate session given at construction. A message can be
 * found by its natural message id, by primary key with its properties and/or attachments fetched
 * eagerly, or as forwarded copies of a parent message under one user's mapping. The three
 * primary-key lookups share one private helper, which binds the key and merges the repeated root
 * rows that fetch joins produce. Every query is marked read-only, so changes to the returned
 * entities are not dirty-checked by the session.
 */
package com.dorroren.message.dao;

import com.dorroren.caching.UUIDCache;
import com.dorroren.dao.RTNContainer;
import com.dorroren.dao.RTNID;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.utils.StringUtils;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.DistinctRootEntityResultTransformer;

public class RenderDao {

	/**
	 * The A, P and PA variants differ only in which collections they join-fetch: attachments,
	 * properties, or both.
	 */
	private static final String GET_MESSAGETREE_FROM_PK_A = "select mf from Message mf left join fetch mf.attachments where mf.id = :mfid";
	private static final String GET_MESSAGETREE_FROM_PK_P = "select mf from Message mf left join fetch mf.properties where mf.id = :mfid";
	private static final String GET_MESSAGETREE_FROM_PK_PA = "select mf from Message mf left join fetch mf.properties left join fetch mf.attachments where mf.id = :mfid";

	private static final String GET_FORWARDED_MESSAGE_FROM_PARENTPK = "Select m from Message m" + " where "
			+ " m.UUIDMapping=:uuid and m.parentMessage=:mfid";

	/**
	 * Fetching two collections multiplies the rows per message, so the result passes through the
	 * distinct-root transformer.
	 */
	private static final String GET_ANY_MESSAGE_WITH_NATURAL_MESSAGEID = "select mf from Message mf left join fetch mf.properties left join fetch mf.attachments where mf.naturalId = :msgid";

	private final Session session;

	public RenderDao(Session session) {
		this.session = session;
	}

	public List<? extends RTNMessage> getMessagesByNaturalID(String naturalMessageID) {
		Query q = session.createQuery(GET_ANY_MESSAGE_WITH_NATURAL_MESSAGEID).setReadOnly(true);
		q.setString("msgid", naturalMessageID);
		@SuppressWarnings("unchecked")
		List<? extends RTNMessage> list = DistinctRootEntityResultTransformer.INSTANCE.transformList(q.list());
		return list;
	}

	public List<? extends RTNContainer> getForwardedMessages(String internalUID, RTNID parentMessageID) {
		// Fetches or creates the mapping for the internal user id, because the query compares its
		// numeric mapping id, not the string.
		UUIDMapping uum = UUIDCache.getOrFetchOrCreateUUIDMapping(internalUID, (short) 0, session);

		Query q = session.createQuery(GET_FORWARDED_MESSAGE_FROM_PARENTPK).setReadOnly(true);
		q.setLong("uuid", uum.getUuidMappingID());
		// The id goes to text and is parsed back as a long; text that does not parse binds -1
		// instead.
		q.setLong("mfid", StringUtils.stringToLong(parentMessageID.getId() + "", -1));
		@SuppressWarnings("unchecked")
		List<? extends RTNContainer> list = q.list();

		return list;

	}

	@SuppressWarnings("unchecked")
	public List<? extends RTNMessage> getMessageTreeByPrimaryKeyPA(RTNID messagePK) {
		return getMessageTree(messagePK, GET_MESSAGETREE_FROM_PK_PA);
	}

	public List<? extends RTNMessage> getMessageTreeByPrimaryKeyP(RTNID messagePK) {
		return getMessageTree(messagePK, GET_MESSAGETREE_FROM_PK_P);
	}

	public List<? extends RTNMessage> getMessageTreeByPrimaryKeyA(RTNID messagePK) {
		return getMessageTree(messagePK, GET_MESSAGETREE_FROM_PK_A);
	}

	private List<? extends RTNMessage> getMessageTree(RTNID messagePK, String hibQuery) {
		Query q = session.createQuery(hibQuery).setReadOnly(true);
		// This uses the same text round trip as getForwardedMessages, so an id that is not numeric
		// binds -1.
		q.setLong("mfid", StringUtils.stringToLong(messagePK.getId() + "", -1));
		List<? extends RTNMessage> list = DistinctRootEntityResultTransformer.INSTANCE.transformList(q.list());
		return list;
	}
}
