/*
 * Finds a recipient by exact mail address and display name, optionally narrowed to one uuid
 * mapping resolved through UUIDCache.
 */
package com.dorroren.message.dao;

import com.dorroren.caching.UUIDCache;
import com.dorroren.dao.social.Recipient;
import com.dorroren.dao.social.UUIDMapping;

import org.hibernate.Session;

public class RecipientDao {
    final private Session session;

    static private final String QUERY_FIND_RECIPIENT =  "from Recipient where recipientMail = :mail and recipientDisplay= :display";
    /**
     * Appends the uuid condition to the base query, so both lookups share the mail and display
     * conditions.
     */
    static private final String QUERY_FIND_RECIPIENT_UUID = QUERY_FIND_RECIPIENT+" and UUIDMapping=:uuid";

    public RecipientDao(Session session) {
        this.session = session;
    }
    
    public Recipient getFirstRecipientbyMailDisplayUUID(String mail, String displayName, String uuid) {
    	UUIDMapping uum = UUIDCache.getOrFetchOrCreateUUIDMapping(uuid, (short) 0, session);
        // The mapping's numeric id is bound, and only the first matching row is read, so duplicate
        // rows don't make uniqueResult fail; null means no match.
        return (Recipient) session.createQuery(QUERY_FIND_RECIPIENT_UUID).
        		setString("mail", mail).setString("display", displayName).setLong("uuid", uum.getUuidMappingID()).setMaxResults(1).uniqueResult();
    }
    
    public Recipient getFirstRecipientbyMailDisplay(String mail, String displayName) {
        // Without the uuid condition, a recipient under any mapping can match; again the first row
        // or null is returned.
        return (Recipient) session.createQuery(QUERY_FIND_RECIPIENT).setString("mail", mail).setString("display", displayName).setMaxResults(1).uniqueResult();
    } 
}
