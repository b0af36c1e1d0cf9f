/*
 * Reads messages for one UUID or for one primary key. UUID lookups resolve the string through
 * UUIDCache and match on the mapping's numeric id. Primary-key lookups take an RTNID whose id, in
 * string form, must hold a number.
 */
package com.dorroren.message.dao;

import com.dorroren.caching.UUIDCache;
import com.dorroren.dao.RTNID;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.utils.StringUtils;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.DistinctRootEntityResultTransformer;

public class MessageDao {

    private final Session session;

    public MessageDao(Session session) {
        this.session = session;
    }

    private static final String GET_MESSAGES_AND_TREE_BY_PK = "select e"
            + " from Message e left join fetch e.attachments"
            + " where e.id = :nid";
    private static final String GET_ALLMESSAGES_BY_UUID = "from Message"
            + " where UUIDMapping=:uid";

    /**
     * Gets a list of all messages where UUID specified. Limited to specific
     * number of records.
     */
    public List<RTNMessage> getAllMessagesByUUID(String internalUID,
            int offset, int maximumResultsToReturn) {
        UUIDMapping uum = UUIDCache.getOrFetchOrCreateUUIDMapping(internalUID,
                (short) 0, session);

        return (List<RTNMessage>) session.createQuery(GET_ALLMESSAGES_BY_UUID)
                .setFirstResult(offset)
                .setMaxResults(maximumResultsToReturn)
                .setLong("uid", uum.getUuidMappingID())
                .list();
    }

    /**
     * Gets a message by its primary key
     */
    public RTNMessage getByPrimaryKey(RTNID key) {
        // session.get returns null when no row has the key, and a non-numeric id makes
        // Long.valueOf throw NumberFormatException.
        return (RTNMessage) session
                .get(Message.class, Long.valueOf(key.getId().toString()));
    }

    /**
     * Gets a message and its attachments by primary key, with duplicate rows
     * removed.
     */
    public List<RTNMessage> getDistinctMessagesByPrimaryKey(RTNID key) {
        Query q = session.createQuery(GET_MESSAGES_AND_TREE_BY_PK)
                .setReadOnly(true);
        q.setLong("nid", StringUtils.stringToLong(key.getId().toString(), -1));
        // The attachment join fetch yields the message once per attachment, so a message with
        // three attachments comes back three times. The transformer collapses those rows into one
        // entry. A message with no attachments still appears once, because the join is a left
        // outer join.
        List<RTNMessage> list = DistinctRootEntityResultTransformer.INSTANCE
                .transformList(q.list());
        return list;
    }

}
