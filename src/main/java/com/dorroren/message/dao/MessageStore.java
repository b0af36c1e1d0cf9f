/*
 * Keeps one shared instance that builds a new DAO on every call, wrapped around the Hibernate
 * session the caller passes. Nothing is cached, so two calls with the same session give two
 * separate objects using that session. Each DAO's reads and writes run under whatever transaction
 * and lifetime the caller gives that session.
 */
package com.dorroren.message.dao;

import org.hibernate.Session;

/**
 * Hands out the DAOs that use Hibernate (ORM) to interface with the
 * database.
 */
public class MessageStore {

    // Eager singleton
    private static final MessageStore instance = new MessageStore();

    /**
     * The JVM creates the instance once, when the class is initialised, so getInstance needs no
     * locking.
     */
    private MessageStore() {
        // private constructor to prevent instantiation
    }

    public static MessageStore getInstance() {
        return instance;
    }

    /**
     * A fresh DAO comes back on every call, so callers that want one DAO for several operations
     * should keep the returned reference.
     */
    public RenderDao render(Session session) {
        return new RenderDao(session);
    }

    public PartitionDao partition(Session session) {
        return new PartitionDao(session);
    }

    public DataStoreDao dataStore(Session session) {
        return new DataStoreDao(session);
    }

    public PooledValuesDao pooledItems(Session session) {
        return new PooledValuesDao(session);
    }

    public DocumentDao documents(Session session) {
        return new DocumentDao(session);
    }

    public IndexDao index(Session session) {
        return new IndexDao(session);
    }

    public DownloadDao download(Session session) {
        return new DownloadDao(session);
    }

    public FoldersDao folders(Session session) {
        return new FoldersDao(session);
    }

    public MessageDao messages(Session session) {
        return new MessageDao(session);
    }

    public AuditDao audit(Session session) {
        return new AuditDao(session);
    }

    public DBInfoDao dbInfo(Session session) {
        return new DBInfoDao(session);
    }

    public SearchDao search(Session session) {
        return new SearchDao(session);
    }

    public PDFPublishDao pdfPublish(Session session) {
        return new PDFPublishDao(session);
    }

    public BrowseQuickSearchDao browseQuickSearch(Session session) {
        return new BrowseQuickSearchDao(session);
    }

    public DeleteDao delete(Session session) {
        return new DeleteDao(session);
    }

    public StoreMailDao store(Session session) {
        return new StoreMailDao(session);
    }

    public RecipientDao recipient(Session session) {
        return new RecipientDao(session);
    }

    public ProcessDao process(Session session) {
        return new ProcessDao(session);
    }
}
