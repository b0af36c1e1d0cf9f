/*
 * Loads messages for download, either one read-only message by numeric id or the messages matching
 * both an id and a UUID. The UUID string is first resolved through UUIDCache to a mapping row, and
 * that row's numeric id is what the query compares against.
 */
package com.dorroren.message.dao;

import com.dorroren.caching.UUIDCache;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.UUIDMapping;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class DownloadDao {

    private final Session session;

    public DownloadDao(Session session) {
        this.session = session;
    }
    
    private static final String GET_SINGLEMESSAGE_BY_ID = "from Message e where e.id=:eid";
    private static final String GET_MESSAGE_BY_ID_AND_UUID = "select mf from Message mf"
            + " where mf.id = :nid and mf.UUIDMapping = :uid";

    /**
     * Gets a list of messages from their node ID and UUID mapping.
     */
    public List<? extends RTNMessage> getMessageByIDAndUUID(long nodeID,
            String uuid) {
        UUIDMapping uum = UUIDCache.getOrFetchOrCreateUUIDMapping(
                uuid, (short) 0, session);        
        Query q = session.createQuery(GET_MESSAGE_BY_ID_AND_UUID);
        q.setLong("nid", nodeID);
        q.setLong("uid", uum.getUuidMappingID());
        List<RTNMessage> list = q.list();
        return list;
    }

    public RTNMessage getMessageByID(long emailID) {
        Query query = session.createQuery(GET_SINGLEMESSAGE_BY_ID);
        // Read-only stops the session from tracking the loaded entity for changes, and
        // uniqueResult gives null when no message has that id.
        query.setReadOnly(true).setMaxResults(1).setLong("eid", emailID);
        return (RTNMessage) query.uniqueResult();
    }

}
