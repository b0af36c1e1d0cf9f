/*
 * Finds messages for indexing and records each one's indexed state as a short value. The search
 * methods return message IDs, by date range or by unindexed state, and the load methods turn such
 * ID lists back into Message entities. updateList writes per-item results in committed batches.
 * forceIndexing resets the column either with one bulk update or by loading a UUID's messages page
 * by page through getIndexedEmail. Both write methods begin their own transactions, and
 * forceIndexing ends by passing the session to HappyHibernate.closeHibernate, so it should be the
 * last call on that session.
 */
package com.dorroren.message.dao;

import com.dorroren.caching.UUIDCache;
import com.dorroren.dao.RTNID;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.hibernate.HappyHibernate;
import com.dorroren.indexing.IndexingResult;
import com.dorroren.model.indexing.IndexSearchResult;
import com.dorroren.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class IndexDao {

    private final Session session;

    public IndexDao(Session session) {
        this.session = session;
    }

    private static final String SORTED_GET_MESSAGE_BY_DATERANGE = "select id"
            + " from Message where relevantDate >= :dateBegin and relevantDate <= :dateEnd"
            + " order by %s desc";
    /**
     * dbResultsSearcher fills the %s with the sort property after its pattern check. :uid matches
     * UUID strings through the mapping's uuid field, not the numeric mapping id.
     */
    private static final String SORTED_GET_MESSAGE_BY_DATERANGE_ANDUUIDLIST = "select id"
            + " from Message where relevantDate >= :dateBegin and relevantDate <= :dateEnd"
            + " and UUIDMapping.uuid in (:uid)"
            + " order by %s desc ";
    private static final String GET_MESSAGE_BY_IDLIST = "Select n"
            + " from Message n join fetch n.UUIDMapping o where n.id in (:list)";

    private static final String GET_MESSAGE_AND_TREE_BY_ID = "select mf"
            + " from Message mf left join fetch mf.properties"
            + " left join fetch  mf.attachments left join fetch mf.messageRecipients"
            + " where mf.id=:id";
    private static final String GET_MESSAGE_AND_TREE_BY_IDLIST_NEW = "select c"
            + " from Message c left join fetch c.parentFolder"
            + " where c.id in (:ids)";

    private static final String GET_UNINDEXED_BYAGE = "select id"
            + " from Message where indexed = 0 and stored < :maxAge";
    private static final String GET_UNINDEXED = "select id"
            + " from Message where indexed = 0";

    /**
     * Filters only on the mapping, plus stored in the variant below, and orders by id. Because of
     * this, changing indexed on loaded rows does not shift the later offset pages in
     * forceIndexing.
     */
    private static final String GET_ALLUNINDEXED_BY_UUID = "from Message as e"
            + " where e.UUIDMapping = :uuid order by e.id";
    private static final String GET_ALLUNINDEXED_BY_UUID_ANDAGE = "from Message as e"
            + " where e.UUIDMapping = :uuid and e.stored > :stored order by e.id";

    // Mark if item has been indexed, or the result of indexing (bad item)
    private static final String UPDATE_SINGLE_INDEXED = "update Message set"
            + " indexed = :newval where id=:id";
    private static final String UPDATE_ALL_INDEXED = "update Message e set"
            + " e.indexed = :newval";
    private static final String UPDATE_ALL_INDEXED_NEWER_THAN = "update Message e set"
            + " e.indexed = :newval where e.stored >= :stored";

    /**
     * Gets a list of messages from a list of message ID values
     */
    public List<RTNMessage> getMessagesFromList(List<Object> emailIDList) {
        Query q;
        String hibQuery = GET_MESSAGE_BY_IDLIST;
        // The join fetch loads each message's UUID mapping in the same query. There is no order
        // by, so the results need not follow the order of the id list.
        q = session.createQuery(hibQuery).setParameterList("list", emailIDList);
        List<RTNMessage> nodeList = q.list();

        return nodeList;
    }

    /**
     * Gets a list of messages from a list of search results
     */
    public List<RTNMessage> getMessageFromListRTNID(
            List<IndexSearchResult> emailIDList) {
        List<Object> list = new ArrayList<>();
        for (IndexSearchResult rid : emailIDList) {
            list.add(rid.getEmailID().getId());
        }
        return getMessagesFromList(list);
    }

    /**
     * Gets a specific message
     */
    public RTNMessage getMessageAndTreeByID(RTNID id) {
        // The id's string form is parsed to a long, with -1 passed as the fallback. The
        // properties, attachments and recipients of the read-only message all arrive in this one
        // query.
        return (RTNMessage) session.createQuery(GET_MESSAGE_AND_TREE_BY_ID)
                .setLong("id", StringUtils.stringToLong(id.getId().toString(),
                        -1))
                .setReadOnly(true)
                .setMaxResults(1).uniqueResult();
    }

    /**
     * Updates the indexed state of a list of items
     */
    public void updateList(List<IndexingResult> goodItems) {

        Query q = session.createQuery(UPDATE_SINGLE_INDEXED);
        session.beginTransaction();

        // An interrupt stops the loop between items, and the final commit below still saves the
        // updates already run.
        for (int i = 0; i < goodItems.size()
                && !Thread.currentThread().isInterrupted(); i++) {
            q.setShort("newval", goodItems.get(i).getResult());
            // The cast requires each result's email id to be an RTNID whose id is a Long.
            q.setLong("id",
                    (Long) ((RTNID) goodItems.get(i).getEmailID()).getId());
            q.executeUpdate();

            // Commits when i is 0, 25, 50 and so on. The first commit therefore holds one update,
            // and each later one holds 25.
            if ((i % 25) == 0) {
                session.getTransaction().commit();
                session.beginTransaction();
            }
        }
        session.getTransaction().commit();
    }

    /**
     * Gets a list of messages from an ID list (not read only)
     */
    public List<RTNMessage> getMessageAndTreeByIDList(List<Object> ids) {        
        // The messages are not read-only, so the session tracks changes to them and writes them on
        // flush. The parent folder is fetched in the same query.
        List<RTNMessage> msgs = session.createQuery(GET_MESSAGE_AND_TREE_BY_IDLIST_NEW)
                .setReadOnly(false).setParameterList("ids", ids).list();
        return msgs;
    }

    /**
     * Gets the IDs of unindexed items, optionally only those stored before
     * the given age.
     */
    public List<Object> getUnindexedItems(long maxAgeMilliseconds,
            int maximumResultsToReturn) {
        Query q = null;
        // A negative age means no age limit, while zero or more filters on stored.
        if (maxAgeMilliseconds < 0) {
            q = session.createQuery(GET_UNINDEXED);
        } else {
            q = session.createQuery(GET_UNINDEXED_BYAGE);
            // Example: a maxAge of 60000 at a clock of 10,000,000 ms gives (10,000,000 - 60,000) /
            // 1000 = 9940, so only items stored before second 9940 come back.
            q.setLong("maxAge", (System.currentTimeMillis() - maxAgeMilliseconds) / 1000); // stored is in seconds
        }
        q.setMaxResults(maximumResultsToReturn);        
        List<Object> list = (List<Object>) q.list();
        return list;
    }

    /**
     * Gets the number of unindexed items
     */
    public int getUnindexedItemsCount(long maxAgeMilliseconds,
            int maximumResultsToReturn) {
        // The count is capped at maximumResultsToReturn, because it is the size of the same
        // limited list.
        return getUnindexedItems(maxAgeMilliseconds, maximumResultsToReturn).size();
    }

    /**
     * Performs a search for results without using the user interface. Searches
     * message IDs by date range, optionally restricted to a list of UUIDs.
     */
    public List<Long> dbResultsSearcher(List<String> uid, long dateBegin, long dateEnd,
            int firstResult, int maximumResults, String sort) {

        Query q = null;
        // An empty uid list selects the query with no UUID filter, so the search covers all UUIDs.
        String hibQuery = (uid.size() > 0)
                ? SORTED_GET_MESSAGE_BY_DATERANGE_ANDUUIDLIST
                : SORTED_GET_MESSAGE_BY_DATERANGE;

        // The sort property is spliced into the HQL text because order by cannot take a bound
        // parameter. Only letters, digits, underscores and dots not starting with a digit or dot
        // pass, such as relevantDate or UUIDMapping.uuid.
        if (!sort.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            throw new IllegalArgumentException("Invalid sort property");
        }
        q = session.createQuery(String.format(hibQuery, sort))
                .setLong("dateBegin", dateBegin)
                .setLong("dateEnd", dateEnd)
                .setReadOnly(true)
                .setFirstResult(firstResult)
                .setMaxResults(maximumResults);
        // :uid is bound only when the chosen query contains it.
        if (uid.size() > 0) {
            q = q.setParameterList("uid", uid);
        }
        List<Long> email = q.list();

        return email;
    }

    /**
     * Sets the indexed state of items. With a UUID, the items of that UUID are
     * loaded and updated 5000 at a time and 0 is returned; otherwise a bulk
     * update is run and the number of updated rows is returned. Closes the
     * session when done.
     */
    public int forceIndexing(String uid, short newval, long newerThan)
            throws HibernateException {

        // The transaction is opened before either branch and is left to closeHibernate in the
        // finally block.
        session.beginTransaction();

        String hibQuery;
        boolean exception = false;

        if (uid != null) {
            hibQuery = UPDATE_ALL_INDEXED;
        } else {
            hibQuery = UPDATE_ALL_INDEXED;
            if (newerThan > 0) {
                hibQuery = UPDATE_ALL_INDEXED_NEWER_THAN;
            }
        }

        int result = 0;

        try {
            int itemsPerPage = 5000;
            Integer offset = 0;
            if (uid != null) {
                // Example with 12,000 matching messages: pages start at 0, 5000 and 10000. The
                // last page holds 2000, so the offset becomes 12000, and the next page comes back
                // empty and ends the loop.
                while (true) {

                    Object[] ret = getIndexedEmail(uid, offset, itemsPerPage, newerThan);

                    List<RTNMessage> emails = (List<RTNMessage>) ret[0];
                    offset = (Integer) ret[1];
                    if (emails.size() == 0) {
                        break;
                    }
                    for (int i = 0; i < emails.size(); i++) {
                        emails.get(i).setIndexed(newval);
                    }
                    // Flush writes the changed indexed values, then clear detaches the page, so at
                    // most one page of entities is held at a time.
                    session.flush();
                    session.clear();
                }
            } else {
                Query q = session.createQuery(hibQuery);
                q.setShort("newval", newval);

                if (newerThan > 0) {
                    q.setLong("stored", newerThan);
                }
                // Only this branch sets result, so the UUID branch returns 0.
                result = q.executeUpdate();
            }
        } catch (RuntimeException e) {
            // The flag tells closeHibernate that the work failed, and the exception is still
            // rethrown to the caller.
            exception = true;
            throw e;
        } finally {
            HappyHibernate h = new HappyHibernate(session);
            h.closeHibernate(exception);
        }

        return result;
    }

    /**
     * Gets one page of a UUID's messages; returns the page and the offset of
     * the next page.
     */
    private Object[] getIndexedEmail(String uid, Integer offset,
            int numberOfResults, long newerThan) {
        Query q;
        Integer noffset = offset;
        UUIDMapping uum = UUIDCache.getOrFetchOrCreateUUIDMapping(uid,
                (short) 0, session);

        String hibQuery = GET_ALLUNINDEXED_BY_UUID;
        if (newerThan > 0) {
            hibQuery = GET_ALLUNINDEXED_BY_UUID_ANDAGE;
        }

        q = session.createQuery(hibQuery)
                .setMaxResults(numberOfResults)
                .setFirstResult(noffset);

        if (newerThan > 0) {
            q.setLong("stored", newerThan);
        }
        q.setLong("uuid", uum.getUuidMappingID());
        List<RTNMessage> result = (List<RTNMessage>) q.list();

        // The returned offset is the input plus the rows read, so a short last page advances it by
        // its own size.
        noffset += result.size();
        return new Object[]{result, noffset};
    }

}
