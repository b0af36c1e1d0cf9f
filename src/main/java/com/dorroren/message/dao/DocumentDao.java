package com.dorroren.message.dao;

import com.dorroren.dao.social.Document;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Each instance runs all its queries through the one Session it was given and never closes it. The
 * caller owns that session.
 */
public class DocumentDao {

    private final Session session;

    public DocumentDao(Session session) {
        this.session = session;
    }

    private static final String GET_DOCUMENT_BYID = "SELECT d FROM Document AS d ORDER BY d.id";

    /**
     * Gets documents for migration starting at the specified row in the database
     *
     * @param startAtDBRow The row to being to fetch results at
     * @param maximumRecords The maximum number of records to include in this page
     * @return a list of documents
     */
    public List<Document> getDocumentsForMigration(long startAtDBRow,
            int maximumRecords) {
        // startAtDBRow is an exclusive bound on d.id, not a row count. Pass the last id returned
        // to get the next page. For example, with ids 1 to 10 and a limit of 3, starting at 0
        // gives 1 to 3, and starting at 3 gives 4 to 6.
        String SOURCE_MIGRATION_QUERY = "SELECT d from Document d"
                + " where d.id > :id order by d.id";
        List<Document> d = session.createQuery(SOURCE_MIGRATION_QUERY)
                .setMaxResults(maximumRecords)
                .setLong("id", startAtDBRow)
                .list();
        return d;
    }

    /**
     * Gets one page of documents, ordered by database row.
     *
     * @param offset Row to begin query at
     * @param maximumResults Number of rows to return.
     * @return List of Document objects.
     */
    public List<Document> getPageOfDocuments(int offset, int maximumResults) {
        String queryStr = GET_DOCUMENT_BYID;
        // Offset paging in id order. For example, offset 20 with maximumResults 10 gives the 21st
        // to 30th documents.
        Query hibQuery = session.createQuery(queryStr).setMaxResults(maximumResults).setFirstResult(offset);        
        List<Document> list = hibQuery.list();
        return list;
    }

    /**
     * From a document's hash and server ID, return the document.
     */
    public Document getDocument(String docHash, short serverID) {
        final String GET_DOCUMENT_FROM_HASH_SERVERID = "from Document"
                + " where hash=:hash and serverID=:sid";
        // At most one row, so uniqueResult returns null or one match instead of throwing when a
        // hash and server ID repeat.
        return (Document) session
                .createQuery(GET_DOCUMENT_FROM_HASH_SERVERID)
                .setString("hash", docHash)
                .setShort("sid", serverID)
                .setMaxResults(1)
                .uniqueResult();
    }

    /**
     * From a document's tagID and server ID, return the document.
     */
    public Document getDocumentUsingTagID(String tagID, short serverID) {
        final String GET_DOCUMENT_FROM_TAGID_SERVERID = "from Document"
                + " where tagID=:tid and serverID=:sid";
        // Same one-row limit as getDocument; null when nothing matches.
        Document dd = (Document) session
                .createQuery(GET_DOCUMENT_FROM_TAGID_SERVERID)
                .setShort("sid", serverID)
                .setString("tid", tagID)
                .setMaxResults(1)
                .uniqueResult();
        return dd;
    }

}
