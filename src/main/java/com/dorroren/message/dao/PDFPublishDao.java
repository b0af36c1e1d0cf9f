/*
 * Reads message, folder and parent-message data for publishing, mostly through a DOM4J view of the
 * given Hibernate session, so results come back as XML elements rather than entity objects. Each
 * public method resolves the uuid string to a mapping through UUIDCache. It then hands that
 * mapping to a query builder, which picks one of the fixed HQL strings and binds its parameters.
 * Finally it applies paging if asked and lists the rows. Every query is marked read-only, and when
 * tracing is enabled the chosen HQL and its bound values are logged.
 */
package com.dorroren.message.dao;

import com.dorroren.caching.UUIDCache;
import com.dorroren.dao.RTNID;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.utils.StringUtils;
import com.pelvidex.logging.MNLogger;

import java.util.Date;
import java.util.List;

import org.dom4j.Element;
import org.hibernate.EntityMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.DistinctRootEntityResultTransformer;

public class PDFPublishDao {
    /**
     * Platform line separator, used only to break up the trace text built in the query generators.
     */
    final private static String NEWLINE = System.getProperty("line.separator");

    /**
     * Selects whole messages for a batch of ids; the id ordering fixes the result order
     * independently of the order of the ids passed in.
     */
    public final static String MESSAGELIST_FROM_PRIMARYKEYS =
        "FROM Message m WHERE m.id in (:emailIds) ORDER BY m.id";
    private final static String PUBPARENT_BY_PRIMARYKEY_AND_UUID =
            "FROM PubParentMessage m WHERE m.id = :messageId AND m.UUIDMapping = :uuid";
    /**
     * The FOLDER_ strings are chosen by generateFoldersQuery from the value of parentFolderId.
     */
    private final static String FOLDER_BY_UUID =
            "FROM PubFolder n WHERE n.UUIDMapping = :uuid ORDER BY n.folderID";
    private final static String FOLDER_BY_UUID_AND_PARENTFOLDER =
            "FROM PubFolder n WHERE n.UUIDMapping = :uuid AND parentFolder = :parentId ORDER BY n.folderID";
    private final static String FOLDER_BY_UUID_TOPFOLDER =
            "FROM PubFolder n WHERE n.UUIDMapping = :uuid AND parentFolder is null ORDER BY n.folderID";
    /**
     * The DATE_ variants bound relevantDate inclusively on both ends and are used only when a full
     * date range is given; the last three strings are the same queries without the date bounds.
     */
    private static final String DATE_MESSAGE_BY_UUID =
            "FROM Message n WHERE n.UUIDMapping = :uuid AND n.relevantDate >= :lowbound AND n.relevantDate <= :upbound ORDER BY n.id";
    private static final String DATE_MESSAGE_BY_UUID_PARENT_MESSAGE =
            "FROM Message n WHERE n.UUIDMapping = :uuid AND parentMessage = :parentId AND n.relevantDate >= :lowbound AND n.relevantDate <= :upbound ORDER BY  n.id ";
    private static final String DATE_MESSAGE_BY_UUID_PARENT_FOLDER =
            "FROM Message n WHERE n.UUIDMapping = :uuid AND parentFolder = :parentId AND n.relevantDate >= :lowbound AND n.relevantDate <= :upbound ORDER BY n.id";
    private static final String MESSAGE_BY_UUID =
            "FROM Message n WHERE n.UUIDMapping = :uuid ORDER BY n.id";
    private static final String MESSAGE_BY_UUID_PARENT_MESSAGE =
            "FROM Message n WHERE n.UUIDMapping = :uuid AND parentMessage = :parentId ORDER BY n.id";
    private static final String MESSAGE_BY_UUID_PARENT_FOLDER =
            "FROM Message n WHERE n.UUIDMapping = :uuid AND parentFolder = :parentId ORDER BY n.id";

    /**
     * All DOM4J views used below are obtained from this session through getSession.
     */
    final private Session session;
    
    public PDFPublishDao(Session session) {
        this.session = session;
    }

    /**
     *  Loads a message together with its properties and attachments.
     */
    private final static String GET_SINGLEMESSAGE_TREE_BYPK =
        "select e from Message e left join fetch e.properties " +
        "left join fetch e.attachments " +
        "where e.id = :nid";
    
    /**
     * Loads one message with its properties and attachments in a single query. Fetching two
     * collections returns the root once per joined row, so the distinct-root transformer collapses
     * them to one entity. The key id goes through a string conversion with -1 as fallback, and
     * null is returned when nothing matches.
     */
    public RTNMessage pdfQueryForMessageTree(RTNID key)  {
        RTNMessage email=null;
        Query hibQuery = null;
        hibQuery = session.createQuery(GET_SINGLEMESSAGE_TREE_BYPK).setReadOnly(true);
        hibQuery.setLong("nid", StringUtils.stringToLong(key.getId()+"",-1));
        List list = DistinctRootEntityResultTransformer.INSTANCE.transformList(hibQuery.list());
        if(list.size()>0)
            email = (RTNMessage) list.get(0);
        return email;
    }
 
	public List<Element> performPublishQuery(final List<Long> emailIds) {
		// The DOM4J entity mode makes list() return dom4j Elements, which is why the raw list is
		// returned as List<Element>.
		Session dom4jSession = session.getSession(EntityMode.DOM4J);
		Query hibQuery = dom4jSession.createQuery(MESSAGELIST_FROM_PRIMARYKEYS).
		                      setReadOnly(true);
		hibQuery.setParameterList("emailIds", emailIds);
		List<Element> list = hibQuery.list();
		return list;
	}
	
    /**
     * Asks for the parent message of the given message id within the given uuid.
     * 
     * @param log destination for log messages.
     * @param uuid the uuid the parent belongs to
     * @param messageId
     * @return the matching parent elements.
     */
    public List<Element> getPublishParents(MNLogger log, final String uuid, 
	final long messageId) {
    	// The mapping's numeric id, not the uuid string, is what the HQL binds as :uuid.
    	UUIDMapping uuidMapping = UUIDCache.getOrFetchOrCreateUUIDMapping(uuid,
    			(short) 0, session);
        Session dom4jSession = session.getSession(EntityMode.DOM4J);    	
    	Query hibQuery = generateParentQuery(dom4jSession, log, uuidMapping, 
    		messageId);
		// Holds the PubParentMessage elements with that id under the uuid mapping; the list is
		// empty when none match.
		List<Element> tmpList = hibQuery.list();
		return tmpList;
    }
	
    /**
     * @param parentFolderId values of 0 or below mean no folder restriction
     * @param beginDate -1 (together with endDate) disables the date range
     */
    public List<Element> getPublishItems(final MNLogger log, final String uuid, 
	final long parentFolderId,final long parentMessageId, 
	final long beginDate, final long endDate, final int chunkOffset, final int chunkSize) {
    	UUIDMapping uuidMapping = UUIDCache.getOrFetchOrCreateUUIDMapping(uuid,
    			(short) 0, session);
        Session dom4jSession = session.getSession(EntityMode.DOM4J);    	
    	Query query = generateItemsQuery(dom4jSession, log, uuidMapping, 
    			parentFolderId, parentMessageId, beginDate, endDate);
    	List<Element> tmpList;
    	// Paging applies only with a non-negative offset and a positive size. For example, offset
    	// 40 and size 20 return the 41st to 60th rows in id order, while size 0 returns every row.
    	if(chunkOffset>=0 && chunkSize>0) {
            query.setFirstResult(chunkOffset);
            query.setMaxResults(chunkSize);
    	}
		tmpList = query.list();
		return tmpList;
    }
    /**
     * Callers must pass a non-null session and mapping, which is checked only when assertions are
     * enabled; the log is used only for the trace text.
     */
    private Query generateParentQuery(Session hsession, MNLogger log,
		UUIDMapping uuidMapping, final long messageId)
		throws IllegalStateException {
		assert (hsession != null && uuidMapping != null);
		if (log.isTraceEnabled()) {
		    StringBuilder traceBuf = new StringBuilder(300);
		    traceBuf.append(PUBPARENT_BY_PRIMARYKEY_AND_UUID);
		    traceBuf.append(NEWLINE);
		    traceBuf.append("  uuid: " + uuidMapping.getUuid());
		    traceBuf.append(NEWLINE);
		    traceBuf.append("  messageId: "+ messageId);
		    log.trace(traceBuf.toString());
		}
		Query hibQuery = hsession.createQuery(PUBPARENT_BY_PRIMARYKEY_AND_UUID)
			   .setReadOnly(true);
		hibQuery.setLong("uuid", uuidMapping.getUuidMappingID());
		hibQuery.setLong("messageId", messageId);
		return hibQuery;
    }
       
    /**
     * @param parentFolderId -1 selects the top folders, 0 all folders
     */
    public List<Element> getPublishFolders(final MNLogger log, final String uuid, 
	final long parentFolderId, final int chunkOffset, final int chunkSize) {
		Session hsession = session.getSession(EntityMode.DOM4J);
    	UUIDMapping uuidMapping = UUIDCache.getOrFetchOrCreateUUIDMapping(uuid,
    			(short) 0, session);
    	Query query = generateFoldersQuery(hsession, log, uuidMapping, 
    			parentFolderId);
    	// Same paging rule as for items: both a non-negative offset and a positive size are
    	// needed, otherwise all folders are listed.
    	if (chunkOffset>=0 && chunkSize>0) {
		        query.setFirstResult(chunkOffset);
		        query.setMaxResults(chunkSize);
    	}
		List<Element> list = query.list();
		return list;
    }
    
    private Query generateFoldersQuery(Session hsession, MNLogger log, 
	  UUIDMapping uuidMapping,  final long parentFolderId) 
	  throws IllegalStateException {
		// A parentFolderId below -1 fails here only when assertions are enabled; otherwise it
		// falls through to the all-folders query.
		assert(hsession != null && parentFolderId >= -1 && uuidMapping != null);
		StringBuilder traceBuf    = new StringBuilder(300);
		String   myHibQuery = null;
		// -1 picks top-level folders (null parent), any positive id picks that folder's children,
		// and 0 lists all folders of the uuid; only the positive case has a :parentId placeholder
		// to bind.
		myHibQuery = (parentFolderId == -1) ? FOLDER_BY_UUID_TOPFOLDER
	      : (parentFolderId > 0) ?  FOLDER_BY_UUID_AND_PARENTFOLDER 
			: FOLDER_BY_UUID;
		if (log.isTraceEnabled()) {
		    traceBuf.append(myHibQuery);
		    traceBuf.append(NEWLINE);
		    traceBuf.append("  uuid: " + uuidMapping.getUuid());
		    if (parentFolderId > 0) {
		        traceBuf.append(NEWLINE);
		        traceBuf.append("  parentId: "+ parentFolderId);
		    }
		    log.trace(traceBuf.toString());
		}
		Query hibQuery = hsession.createQuery(myHibQuery).setReadOnly(true);
		hibQuery.setLong("uuid", uuidMapping.getUuidMappingID());
		if(parentFolderId>0) hibQuery.setLong("parentId", parentFolderId);
    	
		return hibQuery;
    }
    
    /**
     * Chooses between six message queries through two independent decisions: whether a date range
     * is present, and which parent restriction applies.
     */
    public Query generateItemsQuery(Session hsession, MNLogger log, 
    		UUIDMapping uuidMapping, final long parentFolderId,
    		final long parentMessageId, final long beginDate, 
    		final long endDate) 
			throws IllegalStateException {
    	assert(hsession != null && parentFolderId >= -1 && uuidMapping != null);
    	boolean addTimestamps = false;
    	StringBuilder traceBuf    = new StringBuilder(300);
		String   myHibQuery = null;    			
		// A date range needs both bounds; if only one of them is -1, the query runs with no date
		// limit at all. Example: beginDate 1000 and endDate 2000 keep messages whose relevantDate
		// is 1000 through 2000 inclusive.
		if (beginDate != -1 && endDate != -1) {
		    // A positive parentMessageId wins over parentFolderId: with message 7 and folder 3,
		    // only rows whose parent message is 7 are selected and folder 3 is ignored.
		    myHibQuery = (parentMessageId > 0) ? DATE_MESSAGE_BY_UUID_PARENT_MESSAGE
		      : (parentFolderId > 0) ?  DATE_MESSAGE_BY_UUID_PARENT_FOLDER 
		    	: DATE_MESSAGE_BY_UUID;
		    addTimestamps = true;
		} else {
		    myHibQuery = (parentMessageId > 0) ? MESSAGE_BY_UUID_PARENT_MESSAGE
		      : (parentFolderId > 0) ?  MESSAGE_BY_UUID_PARENT_FOLDER 
		    	: MESSAGE_BY_UUID;
		}
		if (log.isTraceEnabled()) {
		    traceBuf.append(myHibQuery);
		    traceBuf.append(NEWLINE);
		    traceBuf.append("  uuid: " + uuidMapping.getUuid());
		}
		Query hibQuery = hsession.createQuery(myHibQuery).setReadOnly(true);
		hibQuery.setLong("uuid", uuidMapping.getUuidMappingID());
		// Both parent variants share the :parentId name, so the value bound must follow the same
		// precedence as the choice above. The trace buffer is appended here whatever the log
		// level, but it is only written out below when tracing is on.
		if (parentMessageId > 0) {
			hibQuery.setLong("parentId", parentMessageId);
		    traceBuf.append(NEWLINE);
		    traceBuf.append("  parentId: " + parentMessageId);
		} else if (parentFolderId > 0) {
			hibQuery.setLong("parentId", parentFolderId);
		    traceBuf.append(NEWLINE);
		    traceBuf.append("  parentId: " + parentFolderId);
		}
		if (addTimestamps) {
		    if (log.isTraceEnabled()) {
		        traceBuf.append(NEWLINE);
		        traceBuf.append("  lowbound: " + beginDate + "; " 
		        	+ new Date(beginDate));
		        traceBuf.append(NEWLINE);
		        traceBuf.append("  upbound: " + endDate + "; " 
		        		+ new Date(endDate));
		    }
		    // The bounds are bound as raw longs in whatever unit relevantDate holds; the Date
		    // conversion above only affects the trace text.
		    hibQuery.setLong("lowbound", beginDate);
		    hibQuery.setLong("upbound", endDate);
		}
		if (log.isTraceEnabled()) {
		    log.trace(traceBuf.toString());
		}
		return hibQuery;
    }
}
