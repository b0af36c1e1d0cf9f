/*
 * Serves migration work: it pages audit records by actor, counts a UUID's top-level messages in a
 * date range, and lists message ids with their folder and date. The message listing takes two
 * steps. generateMigrationQuery returns HQL text, optionally narrowed to subtypes, and
 * generateMigrationResults runs that text with the bound values. Audit paging works the same way,
 * where getCorrectMigrationQuery builds a limited query and getAuditCorrectMigration sets the
 * offset for each page.
 */
package com.dorroren.message.dao;

import com.dorroren.caching.UUIDCache;
import com.dorroren.dao.Audit;
import com.dorroren.dao.social.UUIDMapping;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class MiscellaneousDao {

    private final Session session;
    private static final MNLogger log = MNLoggerImpl.getMNLogger(MiscellaneousDao.class);
    private static final String AUDIT_UUID = "SELECT a FROM Audit AS a"
            + " WHERE a.actorUuid=:fieldValue order by a.id";
    private static final String AUDIT_USERID = "SELECT a FROM Audit AS a"
            + " WHERE a.actorUserid=:fieldValue order by a.id";
    /**
     * Only messages with no parent message are counted, and both date bounds are exclusive.
     */
    private static final String MIGRATION_ITEM_COUNT = "Select count(e.id)"
            + " from Message e where e.UUIDMapping=:uid and e.relevantDate"
            + " > :st and e.relevantDate < :end and e.parentMessage is null";
    /**
     * Base migration query. Type filters and the ordering are appended to it.
     */
    private static final String QUERY = "Select e.id, e.parentFolder.id,"
            + " e.relevantDate from Message e where e.UUIDMapping=:uid"
            + " and e.relevantDate > :st and e.relevantDate < :end";
    private static final String QUERY_PART2 = " order by e.parentFolder.id,"
            + " e.relevantDate, e.id";
    /**
     * Rows come back grouped by folder, then by date, with id breaking ties, so offset paging sees
     * a fixed order.
     */
    private static final String BASIC_MIGRATION_QUERY = QUERY + QUERY_PART2;

    public MiscellaneousDao(Session session) {
        this.session = session;
    }

    /**
     * Builds a paged query for audit records by actor UUID, or by actor user
     * ID when no UUID is given.
     */
    public Query getCorrectMigrationQuery(String actorUuid, String actorUserid,
            int maxResultsToReturn) {
        String fieldValue = null;
        String queryStr = null;

        // A null or empty actor UUID falls back to the user id, even when that is null too.
        if ((actorUuid != null) && (actorUuid.length() > 0)) {
            fieldValue = actorUuid;
            queryStr = AUDIT_UUID;
        } else {
            fieldValue = actorUserid;
            queryStr = AUDIT_USERID;
        }

        // The two logged lines form a column scale. Their nine leading characters match the width
        // of the query prefix logged next, so the digits line up over the query text.
        log.info("                  1         2         3         4         5"
                + "         6         7         8");
        log.info("         12345678901234567890123456789012345678901234567890"
                + "123456789012345678901234567890");
        log.info("query = \"" + queryStr + "\"");
        log.info("  where :fieldValue is " + fieldValue);

        Query hibQuery = session.createQuery(queryStr).setReadOnly(true);
        log.info("createQuery() accepted query");

        hibQuery.setString("fieldValue", fieldValue);
        hibQuery.setMaxResults(maxResultsToReturn);
        return hibQuery;
    }

    /**
     * Gets a page of audit records from a query built by
     * getCorrectMigrationQuery.
     */
    public List<Audit> getAuditCorrectMigration(Query hibQuery, int offset) {
        // The same query object is reused for every page, so this replaces the previous offset
        // while the limit set earlier stays.
        hibQuery.setFirstResult(offset);
        List<Audit> results = (List<Audit>) hibQuery.list();
        return results;
    }

    /**
     * Counts the top level messages of a UUID within the date range, or -1
     * when no count is returned.
     */
    public long getCount(String uuid, long startDate, long endDate) {
        UUIDMapping uum = UUIDCache.getOrFetchOrCreateUUIDMapping(uuid,
                (short) 0, false, session);

        Query q = session.createQuery(MIGRATION_ITEM_COUNT)
                .setLong("uid", uum.getUuidMappingID())
                .setLong("st", startDate)
                .setLong("end", endDate);

        Long count = (Long) q.uniqueResult();

        // A null result becomes -1, so callers can tell it apart from a real count of 0.
        return count == null ? -1 : count;
    }

    /**
     * Generates an HQL query for use with migration, filtered by the space
     * separated message types given.
     */
    public String generateMigrationQuery(String commaListOfTypes) {
        if (commaListOfTypes == null || commaListOfTypes.length() == 0) {
            return BASIC_MIGRATION_QUERY;
        }
        String finalEmailQuery = "";
        String emailQuery = QUERY + " and (";
        // Types are split on single spaces. An empty token from a double space, like any unknown
        // word, reaches the continue and adds nothing.
        String[] msgTypeStrings = commaListOfTypes.split(" ");
        String type;
        for (int i = 0; i < msgTypeStrings.length; i++) {
            type = msgTypeStrings[i].trim();
            if ("mail".equalsIgnoreCase(type)) {
                emailQuery += "e.subtype=1";
            } else if ("appt".equalsIgnoreCase(type)) {
                emailQuery += "e.subtype=2";
            } else if ("note".equalsIgnoreCase(type)) {
                emailQuery += "e.subtype=3";
            } else if ("task".equalsIgnoreCase(type)) {
                emailQuery += "e.subtype=4";
            } else if ("phone".equalsIgnoreCase(type)) {
                emailQuery += "e.subtype=5";
            } else {
                continue;
            }
            // Example with mail task: mail adds e.subtype=1 and, since it is not the last word, an
            // or. task adds e.subtype=4 and nothing more, which gives and (e.subtype=1 or
            // e.subtype=4).
            if (type.length() > 0 && i + 1 < msgTypeStrings.length) {
                emailQuery += " or ";
            }
        }
        // A trailing or left by a skipped last word, as in mail bogus, is cut off here.
        if (emailQuery.endsWith(" or ")) {
            emailQuery = emailQuery.substring(0, emailQuery.length() - 4);
        }
        // When no type is recognised, only the bare opening is left, so the unfiltered query is
        // used.
        if (emailQuery.endsWith(" and (")) {
            return BASIC_MIGRATION_QUERY;
        }
        finalEmailQuery = emailQuery + ") " + QUERY_PART2;
        return finalEmailQuery;
    }

    /**
     * Runs a query from generateMigrationQuery for one UUID and date range,
     * paged by offset and limit.
     */
    public List<Object[]> generateMigrationResults(String queryStringFromGenerateMethod,
            String uuid, long startDate, long endDate, int offset, int limit) {
        UUIDMapping uum = UUIDCache.getOrFetchOrCreateUUIDMapping(uuid,
                (short) 0, false, session);

        // The string must contain :uid, :st and :end, as both query forms from
        // generateMigrationQuery do.
        Query q = session.createQuery(queryStringFromGenerateMethod)
                .setLong("uid", uum.getUuidMappingID())
                .setLong("st", startDate)
                .setLong("end", endDate)
                .setFirstResult(offset)
                .setMaxResults(limit);

        q.setReadOnly(true);

        List<Object[]> emailID = q.list();
        return emailID;
    }
}
