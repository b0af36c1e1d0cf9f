/*
 * Finds or creates message rows during processing. Lookups go by natural id, scoped to a parent
 * folder, a parent message or a uuid mapping, and one method creates a group message per thread
 * and folder. Parent ids are read from getObjectId().getId() and cast to Long, and folders are
 * cast to Folder, so callers must pass those concrete types. getParentFolder supports the folder
 * check in getTopOrMiddleMessage by walking up the container chain.
 */
package com.dorroren.message.dao;

import com.dorroren.caching.UUIDCache;
import com.dorroren.dao.RTNContainer;
import com.dorroren.dao.RTNFolder;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.Folder;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.MetaNames;

import java.util.List;
import java.util.UUID;

import org.hibernate.Query;
import org.hibernate.Session;

public class ProcessDao {
    final private Session session;

    private static final String FROM_MESSAGE_WHERE_NATURAL_ID_NATID_AND_UUID_MAPPING_UUID =
            "From Message where naturalId=:natid and UUIDMapping=:uuid";
    private static final String GET_GROUPMESSAGE_BY_THREAD_AND_PARENTFOLDER_PK =
            "From Message m where m.thread=:thread and m.parentFolder=:parent order by m.stored";
    private final static String QUERY_FIND_TOPMESSAGE_BY_NATURALID_AND_PARENTFOLDER = "from Message where naturalId = :msgid and parentFolder=:folder_id";
    private final static String QUERY_FIND_MATCHING_EMAIL = "from Message where naturalId = :msgid and boxType=:boxType and parentFolder=:folder_id";
    private final static String QUERY_FIND_MATCHING_SUBMAIL = "from Message where naturalId = :msgid and parentMessage =:parentMessage";
    
    public ProcessDao(Session session) {
        this.session = session;
    }
    
    /**
     * A parent that is not an RTNMessage is treated as a folder, and the match then also needs the
     * box type, parsed to a short with 0 as fallback. Under a parent message, only the natural id
     * and the parent are compared. At most one row is read, and null is returned when nothing
     * matches.
     */
    public RTNMessage getMessageFromDB(String msgid, String boxType, RTNContainer parent) {
    	Message email;
        if (false==(parent instanceof RTNMessage)) {
	        Query q = session.createQuery(QUERY_FIND_MATCHING_EMAIL);
	        email = (Message) q.setString("msgid", msgid)
	        .setShort("boxType", StringUtils.stringToShort(boxType, (short) 0))
	        .setLong("folder_id", (Long) parent.getObjectId().getId()).setMaxResults(1).uniqueResult();
        } else {
	        Query q = session.createQuery(QUERY_FIND_MATCHING_SUBMAIL);
	        email = (Message) q.setString("msgid", msgid)
	        .setLong("parentMessage", (Long) parent.getObjectId().getId()).setMaxResults(1).uniqueResult();        
        }
        return email;
    }    
        
    /**
     * Returns the earliest-stored GROUP_ITEM message for the thread in the folder, creating and
     * persisting one if there is none; messages of other subtypes in the same thread are skipped.
     */
    public RTNMessage getOrCreateGroupMessage(String threadID, String uuid, RTNFolder parentFolder) {
    	long parentFolderID = ((Folder)parentFolder).getFolderID();
        Query q = session.createQuery(GET_GROUPMESSAGE_BY_THREAD_AND_PARENTFOLDER_PK);
        q.setString("thread", threadID).setLong("parent", parentFolderID);
        List<Message> groupMessages =  q.list();
        Message groupMessage = null;
        for(Message message:groupMessages) {
        	if(message.getSubtype()==MetaNames.GROUP_ITEM) {
        		groupMessage = message;
        		break;
        	}
        }
        if (groupMessage==null) {
        	groupMessage = new Message();
        	// All four timestamps get the same value, counted in seconds since the epoch rather
        	// than milliseconds.
        	long now = System.currentTimeMillis()/1000; // in seconds
        	groupMessage.setCreated(now);
        	groupMessage.setStored(now);
        	groupMessage.setRelevantDate(now);
        	groupMessage.setDelivered(now);
        	groupMessage.setIndexed((short) 1);
        	groupMessage.setSubtype(MetaNames.GROUP_ITEM);
        	groupMessage.setName(threadID);
        	// The natural id is a fresh random UUID, while the name and the thread both carry the
        	// thread id.
        	groupMessage.setNaturalId(UUID.randomUUID().toString());
        	groupMessage.setThread(threadID);
        	groupMessage.setParentFolder((Folder)parentFolder);
        	UUIDMapping uuidMapping = UUIDCache.getOrFetchOrCreateUUIDMapping(uuid,
        			(short) 0, session);
            groupMessage.setUUIDMapping(uuidMapping);
            session.save(groupMessage);
            // Flushing writes the new row immediately rather than at the session's next flush.
            session.flush();        	
        }
        return groupMessage;
    }

    public RTNMessage getTopMessage(String messageID, RTNFolder parentFolder) {
        Query q = session.createQuery(QUERY_FIND_TOPMESSAGE_BY_NATURALID_AND_PARENTFOLDER);
        return (Message) q.setString("msgid", messageID).setLong("folder_id", (Long) parentFolder.getObjectId().getId()).setMaxResults(1).uniqueResult();	    
    }

	/**
	 * Matches by natural id within the uuid mapping, then returns the first match whose nearest
	 * folder is parentFolder. Example: with matches A in folder 5 and then B in folder 9, and
	 * parentFolder 9, A is skipped and B is returned. A match with no folder above it ends the
	 * search with null, even if later matches would fit.
	 */
	public RTNMessage getTopOrMiddleMessage(String uuid, String ourParentMessageID, RTNFolder parentFolder) {
        Query query = session.createQuery(FROM_MESSAGE_WHERE_NATURAL_ID_NATID_AND_UUID_MAPPING_UUID);
        query.setString("natid", ourParentMessageID).setLong("uuid", UUIDCache.getOrFetchOrCreateUUIDMapping(uuid,
    			(short) 0, session).getUuidMappingID());
        List<Message> list = query.list();
        // validate that the matching RTNMessage has the correct folder
        for (Message rtnMessage : list) {
			RTNFolder pf = getParentFolder(rtnMessage);
			if (pf==null) return null;
			if (pf.getObjectId().equals(parentFolder.getObjectId())) return rtnMessage;
		}
        return null;
	}
    
    /**
     * Walks up the container chain to the nearest folder.
     * @param rtnMessage
     * @return the enclosing folder, or null if there is none
     */
    public  RTNFolder getParentFolder(RTNMessage rtnMessage) {
        // Starts from the message's parent, so the message itself is never returned; the first
        // container whose type is 1 is cast to RTNFolder, and reaching a null parent yields null.
        RTNContainer container = rtnMessage;
        do {
        	container = container.getParentContainer();
        	if (container==null) return null;
        } while (container.getType()!=1);
        return (RTNFolder) container;
    }
}
