/*
 * Stores an archived item's metadata in the database and ties it to its documents. dbStore checks
 * the storage flag, and dbStore1 works out the client's multi-part transaction state. It then
 * opens a Hibernate session, takes a URI lock per mailbox uuid, marks each part's document key in
 * DELTABLE and hands the list of parts to dbStore2. dbStore2 resolves the parent folder or parent
 * message, finds or creates a Document per part and builds or updates one Message through
 * insertMessage. Parts of one transaction collect in the static WorkerTransactionManager map under
 * the transaction ID, and the parts that are only queued return at once. A later part then stores
 * the whole list, and on failure the caches are cleared and the last queued part is dropped so it
 * can be sent again.
 */
package com.dorroren.engine;

import com.dorroren.archive.StoreEmail;
import com.dorroren.caching.ABCache;
import com.dorroren.caching.NameValuePropertyCache;
import com.dorroren.caching.TreeNodesCache;
import com.dorroren.caching.URILock;
import com.dorroren.caching.UUIDCache;
import com.dorroren.cfg.dao.RetainMessageDataAccessException;
import com.dorroren.cfg.model.enumerator.AddressBookSystemTypes;
import com.dorroren.cfg.model.enumerator.MessagingSystemTypes;
import com.dorroren.dao.Audit;
import com.dorroren.dao.RTNContainer;
import com.dorroren.dao.RTNFolder;
import com.dorroren.dao.RTNID;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.RTNProperty;
import com.dorroren.dao.social.Document;
import com.dorroren.dao.social.Folder;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.MessageAttachment;
import com.dorroren.dao.social.Recipient;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.db.WorkerTransactionManager;
import com.dorroren.engine.store.item.NBBNonRelatedItems;
import com.dorroren.engine.store.item.NBBRelatedItems;
import com.dorroren.engine.store.item.NBBTwitterItems;
import com.dorroren.engine.store.item.NonNBBItems;
import com.dorroren.engine.store.item.ProcessResult;
import com.dorroren.ews.ExchangeToGWTypeUtil;
import com.dorroren.exceptions.FatalRetainServerException;
import com.dorroren.exceptions.RetainServerException;
import com.dorroren.exceptions.TransientRetainServerException;
import com.dorroren.hibernate.HappyHibernate;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.message.dao.MessageStore;
import com.dorroren.perf.Performance;
import com.dorroren.tagging.rules.engine.RuleEngine;
import com.dorroren.tagging.rules.exceptions.RuleEngineException;
import com.dorroren.utils.DMS;
import com.dorroren.utils.EMailAddress;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.Service;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.ArchiveResult;
import com.pelvidex.archive.MetaNames;
import com.pelvidex.archive.StorageException;
import com.pelvidex.archive.StorageInfo;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;

public class RetainDBStorageEngine implements DBStorageEngine {

    // Magic flag to disable fixes for lost items
    public static final boolean FIX_GHOST_BUG = !EngineGlobals.getMisc("ghost.fix.disable");

    
    /**
     * Pairs the message that insertMessage built or reused with a flag. The flag is taken only
     * from the ITEM_IS_NEW bit, so a message that merely gained an expiry or an attachment still
     * reports false here.
     */
    public static class InsertMessageResult {

        private final RTNMessage message;

        private final boolean isChanged;

        public InsertMessageResult(RTNMessage message, boolean isChanged) {
            this.message = message;
            this.isChanged = isChanged;
        }

        public RTNMessage getMessage() {
            return message;
        }

        /**
         * 
         * @return TRUE : the message is new
         *         FALSE: message was already present
         */
        public boolean isChanged() {
            return isChanged;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("InsertMessageResult [isChanged=");
            builder.append(isChanged);
            builder.append(", message=");
            builder.append(message);
            builder.append("]");
            return builder.toString();
        }

    }

    private static final MNLogger log = MNLoggerImpl.getMNLogger(RetainDBStorageEngine.class);

    /**
     * Shared timing counter. Each section is bracketed by start and stop calls under a name such
     * as "hibernate", "commit" or "insertDoc", and these calls run only when
     * EngineGlobals.PERFORMANCE_COUNTER is set.
     */
    public final static Performance perfTL = Performance.createInstance();

    /**
     * Bit flags that insertMessage ORs into changeManner. Any non-zero total causes the message to
     * be saved. For example, a new message that also gets an expiry gives 1|2 = 3, and an existing
     * message that gains an attachment gives 4.
     */
    private static final int ITEM_HAS_NOT_CHANGED = 0;

    private static final int ITEM_IS_NEW = 1;

    private static final int ITEM_CHANGED_EXPIRY = 2;

    private static final int ITEM_CHANGED_ADDED_ATT = 4;

    /**
     * When set, the TRANSACTION log lines are written at info level even when trace logging is
     * off.
     */
    private static final boolean DEBUG_TRANSACTIONS = EngineGlobals.DEBUG_TRANSACTIONS;

    @Override
    public ArchiveResult dbStore(ASDoc asDoc, String docHash, StorageInfo storageInfo) throws StorageException {

        // With database storage switched off, nothing is looked up or written. The result carries
        // code 1, the same code dbStore2 uses for a changed item, with no message ID or parent ID.
        if (!storageInfo.isStoreDB()) {
            return new ArchiveResult(1, null, null);
        }

        ASConfig cfg = ASConfig.getCfg();
        ArchiveResult emailAdded = null;
        if (EngineGlobals.PERFORMANCE_COUNTER) {
            perfTL.start("hibernate");
        }
        // Both runtime failures and RetainServerException are wrapped, so callers only ever see
        // the StorageException declared in the signature.
        try {            
            emailAdded = dbStore1(cfg, asDoc, docHash, storageInfo.getRemoteAddress());
        } catch (RuntimeException e) {
            throw new StorageException(e);
        } catch (RetainServerException e) {
            throw new StorageException(e);
        }

        if (EngineGlobals.PERFORMANCE_COUNTER) {
            perfTL.stop("hibernate");
        }

        return emailAdded;
    }

    /**
     * This is entry point before session is obtained
     * After the session is obtained, method
     * {@link #dbStore2(ASConfig, List, String, Session)} is called
     */
    private ArchiveResult dbStore1(ASConfig cfg, ASDoc asDoc, String docHash, String remoteAddr)
            throws RetainServerException {

        Properties meta = asDoc.getMeta();

        // The transaction state arrives as the ordinal of a WorkerTransactionManager.State. It
        // falls back to the ordinal of unknown when the property is absent or unparsable, by way
        // of the default passed to stringToInt.
        String transactionID = meta.getProperty("transID");
        int transI = StringUtils.stringToInt(meta.getProperty("transState"), WorkerTransactionManager.State.unknown
                .ordinal());
        // Out-of-range ordinals are also mapped to unknown before indexing values(). For example,
        // "-1" becomes unknown instead of throwing ArrayIndexOutOfBoundsException.
        if (transI < 0 || transI > WorkerTransactionManager.State.values().length - 1) {
            transI = WorkerTransactionManager.State.unknown.ordinal();
        }
        WorkerTransactionManager.State transactionState = WorkerTransactionManager.State.values()[transI];
        // transactionStart may create or extend the transaction record. It returns true when this
        // part only had to be queued for a later part to store.
        boolean exitEarly = transactionStart(asDoc, transactionID, transactionState);

        // quick helper if we don't want all of the debugging turned on but
        // still some more logging
        if (Service.hasLength(transactionID) && DEBUG_TRANSACTIONS) {
            log.info("TRANSACTION: ABORT=" + exitEarly + ", STATE=" + transI + ",ID=" + transactionID + ", INDEX="
                    + meta.getProperty("transIndex") + ",\r\nObject:"
                    + WorkerTransactionManager.transactions.get(transactionID));
        }

        if (exitEarly) {
            // Code 0 with no IDs is returned for parts that were queued but not yet stored.
            return new ArchiveResult(0, null, null);
        }

        // A part with a transaction ID but the unknown state is stored on its own like a part with
        // no transaction.
        boolean transaction = Service.hasLength(transactionID)
                && !transactionState.equals(WorkerTransactionManager.State.unknown);
        if (DEBUG_TRANSACTIONS || log.isTraceEnabled()) {
            log.info("About to commmit transaction " + transactionID);
        }

        // obtain a session
        // if the client requested a close, we need to immediately unlock the
        // list.
        Session hsession = null;
        boolean exception = false;
        // Opening the session comes before the try block that releases locks and ends
        // transactions. A failure here therefore has to undo its own setup in the finally below.
        try {
            hsession = HibernateUtil.getSessionFactory(cfg).openSession();
            hsession.beginTransaction();
        } catch (RuntimeException e) {
            ErrorHandle.reportError("Archive", e);
            exception = true;
            throw new TransientRetainServerException("Error getting session");
        } catch (RetainMessageDataAccessException e) {
            exception = true;
            ErrorHandle.reportError("Archive", e);
            throw new TransientRetainServerException("Error getting session");
        } finally {
            // if we're closing the session early, we need to remove the
            // transaction object
            if (exception && transactionState.equals(WorkerTransactionManager.State.start_and_close)) {
                WorkerTransactionManager.transactions.remove(transactionID);
                new HappyHibernate(hsession).closeHibernate(true);
            }
        }

        // From here on this wrapper owns the session, and the outer finally closes it, committing
        // or rolling back according to the exception flag.
        HappyHibernate hh = new HappyHibernate(hsession, true);
        ArchiveResult result = null;
        String lockName = "";
        WorkerTransactionManager tm = null;
        boolean locked = false;
        boolean docLock = false;
        List<ASDoc> asDocList = null;
        try {
            // The lock name is built from the item's uuid, so two threads storing for the same
            // uuid are serialized on URILock. A part that cannot get the lock fails with a
            // transient exception, which the comment below treats as a retry.
            lockName = "db://retain." + meta.getProperty("uuid");
            locked = URILock.reserveURIWithRetry(lockName, 360000L, true, 600000L); // get the URI lock
            if (!locked) { // if we can't get the URI lock, schedule a retry
                throw new TransientRetainServerException("Couldn't obtain " + lockName);
            }

            if (transaction) {
                if (DEBUG_TRANSACTIONS) {
                    log.info("Grab transaction object " + transactionID);
                }
                // For a transactional part, the record must already exist, either from an earlier
                // start part or from transactionStart for start_and_close. A missing record is
                // fatal, not transient, because the queued parts are lost.
                tm = WorkerTransactionManager.transactions.get(transactionID);
                if (tm == null) {
                    throw new FatalRetainServerException("TRANSACTION: Transaction state is broken" + " - transactionID="
                            + transactionID + " missing :: Total current transactions="
                            + WorkerTransactionManager.transactions.size());
                }

                // The current part is appended before the record is locked. While locked,
                // addASDocListElement from a concurrent continuation part returns false, which
                // transactionStart logs as a locked list.
                tm.addASDocListElement(asDoc);

                tm.setLocked(true);

                // The whole accumulated list is stored in one pass, starting with the part that
                // opened the transaction.
                asDocList = tm.getAsDocList();
            } else {
                asDocList = new Vector<ASDoc>();
                asDocList.add(asDoc);
            }

            // Each part's hash and tag key goes into DELTABLE for the duration of the store.
            // docLock is set only after every key is added, so the finally block unlocks only when
            // marking finished.
            lockDocumentTable(asDocList);
            docLock = true;

            // dbStore2 commits once part-way through on its own. This commit covers the documents,
            // messages, properties and audit entries written after that point.
            result = dbStore2(cfg, asDocList, remoteAddr, hsession);
            hsession.getTransaction().commit();

        } catch (InterruptedException e) {
            exception = true;
            Thread.currentThread().interrupt();
            throw new FatalRetainServerException("Storage Thread Interrupted");
        } catch (HibernateException e) {
            exception = true;
            throw e;
        } catch (RuntimeException e) {
            exception = true;
            throw e;
        } catch (RetainServerException e) {
            exception = true;
            throw e;
        } finally {
            // A failed store rolls back rows that the static caches may already point to.
            // UUIDCache, TreeNodesCache and NameValuePropertyCache are therefore emptied so later
            // items fetch fresh copies from the database.
            if (exception) {
                log.warn("Clearing caches to avoid poisoning");
                clearAllCaches();
            }
            if (EngineGlobals.PERFORMANCE_COUNTER) {
                perfTL.start("commit");
            }

            // The URI lock is released before the transaction record is ended and before the
            // session closes, and only if it was actually obtained.
            if (locked) {
                URILock.releaseURI(lockName); // release the URI lock
            }

            // we had a transaction
            if (transaction) {
                // On success this removes the transaction record. On failure it drops the part
                // just appended and unlocks the record, so the same part can be sent again.
                this.transactionEnds(exception, tm);
            }

            try {
                // The nested try and finally makes sure the DELTABLE keys are removed and the
                // commit timer is stopped even if closing the session throws.
                hh.closeHibernate(exception, true, true);
            } finally {
                if (docLock) {
                    unlockDocumentTable(asDocList);
                }
                if (EngineGlobals.PERFORMANCE_COUNTER) {
                    perfTL.stop("commit");
                }
            }
        }
        return result;
    }

    /**
     * 
     * All computing work being done, comparing against the database
     */
    private ArchiveResult dbStore2(ASConfig cfg, List<ASDoc> asDoc, String remoteAddr, Session hsession)
            throws RetainServerException {

        // An empty or null list is fatal because everything below reads the first part.
        if (asDoc == null || asDoc.size() == 0) {
            throw new FatalRetainServerException("Illegal ASDoc state");
        }

        // create root mailbox node
        RTNContainer parent = null;
        Message message = null;

        // The first part decides the parent for every part in the list. Its uuid mapping is made
        // to exist before the intermediate commit below.
        ASDoc firstDoc = asDoc.get(0);
        UUIDCache.getOrFetchOrCreateUUIDMapping(firstDoc.getMeta().getProperty("uuid"), (short) 0, hsession);

        // A submail hangs under the message it was forwarded in, while a top-level item hangs
        // under a folder. Both are passed on as an RTNContainer.
        boolean subMail = "true".equals(firstDoc.getMeta().getProperty("isSubmail"));
        if (subMail) {
            // there should be a parent email
            parent = checkEmailOfForwardedItem(firstDoc, hsession);
            if (parent == null) {
                throw new FatalRetainServerException("parentEmail == null");
            }

        } else {
            parent = checkFolderOfRootItem(firstDoc, hsession);

            if (false == firstDoc.getMeta().getProperty("contentType").startsWith("bodytext")) {
                // attachment
                log.debug("handling non-bodytext...");
            }
        }

        // Committing here makes the parent folder or message and the uuid mapping permanent before
        // the per-part work begins. A new transaction is then opened, so a failure in the loop
        // rolls back only the documents and message changes.
        hsession.getTransaction().commit();
        hsession.beginTransaction();

        // This array runs in step with the list of parts. An entry stays null for an empty plain
        // body, and insertMessage then adds no attachment for that part.
        Document documents[] = new Document[asDoc.size()];

        boolean emailHasChanged = false;

        int count = asDoc.size();
        for (int index = 0; index < count; index++) {
            ASDoc currentDoc = asDoc.get(index);
            Properties meta = currentDoc.getMeta();

            String contentType = currentDoc.getContentType(); // get
                                                              // content
                                                              // type
                                                              // from
                                                              // ASDoc

            if ("bodytext/plain".equals(contentType) && Integer.valueOf(meta.getProperty("filesize")) <= 0) {
                // empty body text gets no document
                documents[index] = null;

            } else {

                if (EngineGlobals.PERFORMANCE_COUNTER) {
                    perfTL.start("insertDoc");
                }

                // add document
                String tagID = currentDoc.getTagID();
                String docHash = currentDoc.getHash();
                // Looks up the stored document by tag ID when the part has one, otherwise by hash,
                // and creates it if absent. The client's instanceExists claim is passed along for
                // the tag case.
                documents[index] = getOrAddDocument(hsession, docHash, tagID, getServerId(), cfg.getCompressionMethod(),
                        cfg.getEncryptionMethod(), "true".equals(meta.getProperty("instanceExists")));

                if (EngineGlobals.PERFORMANCE_COUNTER) {
                    perfTL.stop("insertDoc");
                }
            }

            if (EngineGlobals.PERFORMANCE_COUNTER) {
                perfTL.start("insertEmail");
            }
            // message is null for the first part, so insertMessage finds or creates the message.
            // Each later part receives the message from the previous iteration and only adds to
            // it. index == 0 limits the expiry calculation to the first part.
            InsertMessageResult result = insertMessage(hsession, documents[index], currentDoc, remoteAddr, parent,
                    message, index == 0);
            // the newly created or modified email will be used for the
            // next instance
            message = (Message) result.getMessage();
            // The flag stays true once any part reports a new message, so the statistics and the
            // returned code reflect the whole list.
            emailHasChanged = emailHasChanged || result.isChanged();

            if (EngineGlobals.PERFORMANCE_COUNTER) {
                perfTL.stop("insertEmail");
            }

            if (log.isDebugEnabled()) {
                log.debug("\"" + currentDoc.getFileName() + "\" has parent: " + currentDoc.getDirPath()
                        + " isSubmail: " + meta.getProperty("isSubmail") + " has changed: " + emailHasChanged);
            }

            if (log.isDebugEnabled()) {
                log.debug("check if indexing needed...");
            }

            // Indexing is decided for each part. A "finalpart" property overrides the changed
            // flag, as emailNeedsIndexing does.
            if(emailNeedsIndexing(emailHasChanged, currentDoc)) {
                // Rule-engine errors are reported and swallowed, so tagging problems never fail
                // the store.
                try {
                    // extract rules for email and make a call to the plugin
                    RuleEngine.getInstance().process(message, hsession, currentDoc); // hook
                                                                                     // for
                                                                                     // adding
                                                                                     // tags
                } catch (RuleEngineException e) {
                    ErrorHandle.reportError("RuleEngineProcessing", e); // can't
                                                                        // fail
                }

                // Only messages whose indexed field is 0 are queued, so a reused message that was
                // already indexed is not queued again.
                if (message.getIndexed() == 0) { // check if not indexed
                    EngineUtils.getBroker().addEMailToQueue(message.getMessageID());
                } else {
                    log.trace("Item " + message.getMessageID()
                            + " has not been added to index queue because it has been indexed.");
                }
            }
        } // end indiviadual item loop

        RTNID parentID = null;
        // These defaults are returned only if no message was produced.
        long emailID = -3L;
        if (message != null) {
            RTNContainer messageContainer = message.getParentContainer();
            if (messageContainer != null) {
                parentID = messageContainer.getObjectId();
            }
            emailID = message.getMessageID();
        }

        // Each call counts once, as either unique or duplicate, however many parts it stored.
        if (emailHasChanged == true) {
            EngineUtils.getBroker().incrementStat(EngineGlobals.StatBridge.unique);
        } else {
            EngineUtils.getBroker().incrementStat(EngineGlobals.StatBridge.dupe);
        }

        // Code 1 means the message was new. Code 0 means it already existed, even if this call
        // changed it, for example by adding an attachment.
        return new ArchiveResult(emailHasChanged ? 1 : 0, emailID, parentID != null ? parentID
                .getId() : null);

    }

    /**
     * Server ID used when looking up documents and stored on new ones. This code only ever returns
     * 0.
     */
    public static short getServerId() {
        return 0;
    }

    /**
     * Indicates whether an email needs to be indexed
     */
    private boolean emailNeedsIndexing(boolean emailHasChanged, ASDoc asDoc) {
        //Check that final part is set on the meta before calling
        if(asDoc.getMeta().getProperty("finalpart") == null) 
            return emailHasChanged;
        else
            return asDoc.getMeta().getProperty("finalpart").equals("yes");
    }

    private Folder checkFolderOfRootItem(ASDoc asDoc, final Session hibernate) throws RetainServerException {

        // create and/or get mailbox
        Folder folder = null;
        if (EngineGlobals.PERFORMANCE_COUNTER) {
            perfTL.start("mailNode");
        }

        // The cache key joins dirPath, uuid and dirPathIDs with no separator. For example,
        // "/Inbox", "U1" and "7" give "/InboxU17".
        String nodeKey = asDoc.getDirPath() + asDoc.getMeta().getProperty("uuid") + asDoc.getDirPathIDs();
        folder = (Folder) TreeNodesCache.getFolder(nodeKey);
        if (folder == null) {
            // On a cache miss the folder comes from MessageStore. Only a folder fetched this way
            // gets its natural ID set from "folderID" before it is cached.
            folder = MessageStore.getInstance().store(hibernate).getOrCreateFolder(asDoc.getDirPath(),
                    asDoc.getDirPathIDs(), asDoc.getMeta());
            if (folder != null) {
                if (!StringUtils.isEmpty(asDoc.getMeta().getProperty("folderID"))) {
                    folder.setNaturalId(asDoc.getMeta().getProperty("folderID"));
                }
                TreeNodesCache.addFolderToCache(nodeKey, folder);
            } else {
                // Without a folder there is no parent to attach the message to, so the item fails
                // for good, not with a retry.
                ErrorHandle.reportError("folder object is null", "the item cannot be stored ");
                throw new FatalRetainServerException("Cannot store item -- folder object null");
            }
        }

        if (EngineGlobals.PERFORMANCE_COUNTER) {
            perfTL.stop("mailNode");
        }
        return folder;
    }

    private Message checkEmailOfForwardedItem(ASDoc asDoc, Session hibernate) throws RetainServerException {
        // not the root item, so there should be a parent email
        if (EngineGlobals.PERFORMANCE_COUNTER) {
            perfTL.start("subMailNode");
        }

        Properties meta = asDoc.getMeta();

        // The key adds the parent box type and the parent email ID, defaulting to empty strings,
        // so submails of different parent messages in the same folder do not share an entry.
        String nodeKey = asDoc.getDirPath() + meta.getProperty("uuid") + meta.getProperty("parentBoxTypeString", "")
                + meta.getProperty("parentEMail", "");

        Message parentEmail = (Message) TreeNodesCache.getMessage(nodeKey);

        if (null == parentEmail) {
            // The lookup result is cached without a null check. dbStore2 turns a null parent into
            // a fatal error.
            parentEmail = MessageStore.getInstance().store(hibernate).getParentOfSubMails(asDoc.getDirPath(),
                    asDoc.getMeta());

            TreeNodesCache.addMessageToCache(nodeKey, parentEmail);
        }

        if (EngineGlobals.PERFORMANCE_COUNTER) {
            perfTL.stop("subMailNode");
        }
        return parentEmail;
    }

    /**
     * 
     * @param instanceExists
     *            :: Instruction from the client
     */
    private Document getOrAddDocument(final Session session, final String docHash, String tagID, short serverID,
            String compressionMethod, String encryptionMethod, boolean instanceExists) throws RetainServerException {

        Document document = null;
        boolean warn = false;
        // Without a tag ID the document is found by content hash alone. With a tag ID the lookup
        // uses the tag, and only then does the client's instanceExists claim count.
        if (tagID == null) {

            document = getDocument(session, docHash, serverID);

        } else {

            document = getDocumentUsingTagID(session, tagID, serverID);
            warn = instanceExists;

        }

        if (document == null) {

            // The client said the document was already stored under this tag, but none was found.
            // Creating one would store a document with no content behind it, so the item fails.
            if (warn) {
                throw new FatalRetainServerException("The uuid using device claimed it had an instance but it didn't");
            }

            document = new Document();
            document.setHash(docHash);

            if (tagID != null) {
                document.setTagID(tagID);
            }

            document.setServerID(getServerId());

            // Both methods are stored as their index in the EngineGlobals constant lists, and a
            // name not in the list is stored as -1.
            document.setCompressionMethod((short) EngineGlobals.compressionMethodConstants.indexOf(compressionMethod));
            document.setEncryptionMethod((short) EngineGlobals.encryptionMethodConstants.indexOf(encryptionMethod));
            // Creation time is stored in whole seconds since the epoch, as are the message's
            // stored and expiry times.
            document.setDate(System.currentTimeMillis() / 1000L);

            // The new document is saved in the open transaction and becomes permanent with the
            // final commit in dbStore1.
            session.save(document);
        }

        return document;
    }

    private void setSubjectAndReplaceSurrogatePairsAsHTML(Message message, String textContainingSurrogate) {

        // Subjects with no surrogate pair are stored unchanged and keep the plain-text subject
        // flag.
        if (false == Audit.hasSurrogatePair(textContainingSurrogate)) {
            message.setName(textContainingSurrogate);
            return;
        }

        StringBuffer buffer = new StringBuffer();

        // A pair needs two chars, so this loop runs only for strings of length two or more.
        if (textContainingSurrogate.length() > 1) {
            for (int i = 0; i < textContainingSurrogate.length(); i++) {
                if (i < textContainingSurrogate.length() - 1
                        && Character.isSurrogatePair(textContainingSurrogate.charAt(i), textContainingSurrogate
                                .charAt(i + 1))) {
                    // A surrogate pair becomes one hex character reference. For example, the pair
                    // D83D and DE00 gives code point 1F600 and "&#x1f600;", in the lowercase that
                    // toHexString produces.
                    String esc = "&#x"
                            + Integer.toHexString(Character.toCodePoint(textContainingSurrogate.charAt(i),
                                    textContainingSurrogate.charAt(i + 1))) + ";";
                    buffer.append(esc);
                    // Skips the low surrogate that was just consumed with its high surrogate.
                    i++;
                } else {
                    // Every other char is HTML-escaped on its own, such as "<" becoming "&lt;", so
                    // the whole subject can be shown as HTML.
                    buffer.append(StringEscapeUtils.escapeHtml(String.valueOf(textContainingSurrogate.charAt(i))));
                }
            }
        }

        message.setName(buffer.toString());

        // Marks the stored name as HTML so it is not escaped a second time.
        message.setSubjectHTML(true);

    }

 
    
    /**
     * Inserts or updates the Message for one part. A new message has its fields, properties and
     * recipients filled in, while an existing one only gets MIME headers, expiry and attachment
     * changes. The change bits then decide whether to save and whether to audit.
     */
    private InsertMessageResult insertMessage(Session session, Document document, ASDoc documentInformation,
            String remoteAddr, RTNContainer parent, Message emailToInsert, boolean firstItemInCollection)
            throws RetainServerException {

        Properties meta = documentInformation.getMeta();

        if (log.isDebugEnabled()) {
            log.debug("[HibernateUtil.insertMessage]:  , msgID: " + meta.getProperty("msgid") + ", uuid: "
                    + meta.getProperty("uuid") + ", doc: " + document);
        }

        String msgid = meta.getProperty("msgid");
        String subject = meta.getProperty("subject");
        String uuid = meta.getProperty("uuid");

        String boxType = RetainDBStorageUtils.getBoxTypeAsInt(meta) + "";
        boolean isSubMail = "true".equals(meta.getProperty("isSubmail"));

        // msgid and uuid must be non-empty before any lookup or write. A missing value fails the
        // item for good.
        if (!Service.hasLength(msgid)) {
            throw new FatalRetainServerException("msgID is empty");
        }

        if (!Service.hasLength(uuid)) {
            throw new FatalRetainServerException("uuid is empty");
        }

        if (!Service.hasLength(boxType)) {
            throw new FatalRetainServerException("boxType is empty");
        }

        Message email = emailToInsert;
        boolean treatAsNew = false;
        boolean callPopulateDates = true;
        // Only the first part of a list arrives without a message. processFactory chooses the
        // lookup by messaging system and may return an existing message, null, or a message
        // flagged to be filled in as new.
        if (null == email) {

            if (firstItemInCollection == false) {
                log.trace("Hmm. Not first in collection");
            }

            ProcessResult result = processFactory(session, parent, meta);
            callPopulateDates = result.isCallPopulateDates();
            email = result.getMessage();
            treatAsNew = result.isTreatAsNew();

        }

        boolean addToAudit = false;
        int changeManner = ITEM_HAS_NOT_CHANGED; // hasn't changed
        PropertyQueue queue = new PropertyQueue();
        RecipientQueue rqueue = new RecipientQueue();

        // An existing message that is not flagged as new keeps its fields as stored.
        if (null != email && !treatAsNew) {

            log.debug("Message was present: " + email.getName() + ", doc: " + document);

        } else { // it is new

            // Submails are counted under their parent, so only top-level items raise the stored
            // statistic.
            if (!isSubMail) {
                EngineUtils.getBroker().incrementStat(EngineGlobals.StatBridge.stored);
            }

            addToAudit = true;
            changeManner |= ITEM_IS_NEW;
            // A message from processFactory that is flagged as new keeps the parent it already
            // has. Only a newly built message gets this part's parent.
            if (email == null) {
                email = new Message();
                email.setParentContainer(parent);
            }

            // The item type goes through a string round trip, and anything unparsable becomes
            // subtype 0.
            email.setSubtype(StringUtils.stringToShort(
                    "" + RetainDBStorageUtils.getItemTypeAsInt(meta) + "", (short) 0));

            UUIDMapping uuidMapping;
            // Resolves or creates the uuid mapping through the shared cache in this session, as
            // dbStore2 already did for the first part.
            uuidMapping = UUIDCache.getOrFetchOrCreateUUIDMapping(meta.getProperty("uuid"), (short) 0, session);

            email.setUUIDMapping(uuidMapping);

            if (meta.getProperty("beqs", "false").equals("true")) {
                setSubjectAndReplaceSurrogatePairsAsHTML(email, subject);
            } else {
                setSubjectAndReplaceSurrogatePairsAsHTML(email, subject);
            }
            // A missing or unparsable created or delivered time is stored as 0.
            email.setCreated(StringUtils.stringToLong(meta.getProperty("created"), 0));
            email.setDelivered(StringUtils.stringToLong(meta.getProperty("delivered"), 0));
            email.setModified(0);

            // The sender address is lowercased, and surrogate pairs are filtered out of the
            // display name. The subject, by contrast, keeps them as HTML references.
            EMailAddress ea = EMailAddress.fixEMailAddress(meta.getProperty("senderDisplay"), meta
                    .getProperty("from"));
            email.setSender(ea.getAddress().toLowerCase());
            email.setSenderDisplay(Audit.filterSurrogatePair(ea.getDisplayName()));
            email.setThread(meta.getProperty("threadID", null));
            email.setNaturalId(msgid);
            email.setStored(System.currentTimeMillis() / 1000L);
            email.setBoxType(StringUtils.stringToShort(boxType, (short) 0));
            // Expiry starts at 0 for a new message. The first-part block below sets it only when
            // "expireDays" is positive.
            email.setExpire(0);
            if (meta.getProperty("status") != null) {
                // A substring test: any status text that contains "read" marks the message as
                // read.
                email.setRead(meta.getProperty("status").indexOf("read") >= 0);
            }
            email.setAttachmentCount(StringUtils.stringToShort(meta.getProperty("attachmentCount"), (short) 0));

            int subType = email.getSubtype();
            // A subtype of -1 is treated as 0 for date handling and the type-specific properties.
            if (subType == -1) {
                subType = 0;
            }

            if (callPopulateDates) {
                RetainDBStorageUtils.populateItemSpecificDates(meta, email, subType);
            }

            // this part is quite wasteful, but its easier to handle this way
            int order = populateMiscellaneousCollection(session, meta, queue);
            // The order counter from the general properties carries into the type-specific ones,
            // so their order numbers continue the same sequence.
            populateItemInstanceVaryingDateProperties(session, meta, queue, subType, order);
            // Recipients are only queued here and are written to the message by rqueue.process
            // further down.
            populateRecipients(session, meta, rqueue);

        }

        // Runs for new and existing messages alike. insertMIMEProperties itself stops early when
        // the first header is already present.
        insertMIMEProperties(meta, email, queue, session);

        if (firstItemInCollection == true) {

            // Example: with expireDays 30 and a current time of 1,000,000 seconds, the expiry
            // becomes 1,000,000 + 30 × 86,400 = 3,592,000.
            int days = StringUtils.stringToInt(meta.getProperty("expireDays"), 0);
            long calcTimeStamp = ((System.currentTimeMillis() / 1000L) + ((long) days * (long) 86400));

            // an expiry within ten minutes of the existing one is left unchanged
            if (email.getExpire() > 0) {
                long approxDiff = Math.abs(email.getExpire() - calcTimeStamp);
                if (approxDiff < 600L) {
                    // A zero timestamp fails the test below, so an existing expiry close to the
                    // new one is kept and does not count as a change.
                    calcTimeStamp = 0L;
                }
            }

            // With 0 or negative days the expiry is never touched, so an existing expiry stays in
            // place.
            if (calcTimeStamp > 0L && days > 0) {
                if (log.isTraceEnabled()) {
                    log.trace("Setting expiry timestamp to " + calcTimeStamp);
                }
                email.setExpire(calcTimeStamp);
                changeManner |= ITEM_CHANGED_EXPIRY;
            }
        }

        if (document != null) {
            // Only parts with a Document can add an attachment. An empty body text contributes
            // nothing here.
            boolean newAttachmentAdded = populateAttachments(document, documentInformation, email);

            if (newAttachmentAdded) {
                changeManner |= ITEM_CHANGED_ADDED_ATT;
            }
        }

        // Queued properties and recipients are applied to the message only at this point, after
        // every population step has run. Each queue gets cacheMap before process.
        queue.cacheMap(session);
        rqueue.cacheMap(session);

        queue.process(session, email);
        rqueue.process(session, email);

        // A message with no change bits set is not saved again. This is the duplicate case that
        // dbStore2 counts as dupe.
        if (changeManner > 0) {
            if (EngineGlobals.PERFORMANCE_COUNTER) {
                perfTL.start("saveMessage");
            }
            session.save(email);
            if (EngineGlobals.PERFORMANCE_COUNTER) {
                perfTL.stop("saveMessage");
            }
        }

        // Only new messages are audited. When the part has no document, a fixed hash string is
        // recorded in place of a document hash.
        if (addToAudit) {
            if (EngineGlobals.PERFORMANCE_COUNTER) {
                perfTL.start("logAudit");
            }
            EngineUtils.getBroker().auditNewMail(
                    session,
                    email.getMessageID(),
                    documentInformation,
                    email.getName(),
                    document == null ? "E3B0C44298FC1C149AFBF4C8996FB92427AE41E4649B934CA495991B7852B855" : document
                            .getHash(), remoteAddr);
            if (EngineGlobals.PERFORMANCE_COUNTER) {
                perfTL.stop("logAudit");
            }
        }

        // Only the ITEM_IS_NEW bit is reported. Expiry and attachment changes are saved but do not
        // make the result "changed".
        return new InsertMessageResult(email, (changeManner & ITEM_IS_NEW) != 0);
    }

    protected String defang(String subject) {
        // A null or empty subject becomes a single space, and the broker never sees it.
        if (StringUtils.isEmpty(subject)) {
            return " ";
        }
        return EngineUtils.getBroker().sanitize(subject);
    }

    private ProcessResult processFactory(Session session, RTNContainer parent, Properties meta)
            throws FatalRetainServerException {

        // Items count as NBB only when "emailSystem" equals the netboxblue enum name exactly. NBB
        // items with a non-empty thread ID are treated as related items.
        boolean isNBB = meta.getProperty("emailSystem", "").equals(MessagingSystemTypes.netboxblue.name());
        boolean isRelatedItem = !StringUtils.isEmpty(meta.getProperty("threadID")) && isNBB;

        if (isRelatedItem) {
            // The NBB handlers take the parent as an RTNFolder, so they expect a top-level item
            // whose parent is a folder.
            return new NBBRelatedItems((RTNFolder) parent, session).process(meta);
        } else if (isNBB) {
            if (RetainDBStorageUtils.getItemTypeAsInt(meta) == MetaNames.TWEET_ITEM) {
                return new NBBTwitterItems(session, (RTNFolder) parent).process(meta);
            } else {
                return new NBBNonRelatedItems(session, (RTNFolder) parent).process(meta);
            }
        } else {
            return new NonNBBItems(session, parent).process(meta);
        }

    }

    private int populateMiscellaneousCollection(Session session, Properties meta, PropertyQueue queue) {
        int order = 0;
        // A missing or empty "emailSystem" is treated as "gw".
        String types = meta.getProperty("emailSystem", "gw");
        if (types.length() == 0) {
            types = "gw";
        }
        MessagingSystemTypes type = EngineUtils.convertStringTypeToMessagingEnum(types);

        AddressBookSystemTypes abType = StoreEmail.convertFromMeta(meta);

        // first add the email properties
        Set<Object> keys = meta.keySet();
        // Copies system-specific keys with the prefix removed. For example, with system gw the key
        // "gw.m.flag" is stored as "flag" with type 100 plus the enum ordinal. Properties key
        // order follows hashing, so the order numbers among these keys are not tied to input
        // order.
        String prefix = type.name() + ".m.";
        int offset = prefix.length();
        for (Iterator<Object> iterator = keys.iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            int i = key.indexOf(prefix);
            if (i == 0) {
                if (key.length() >= offset) {
                    String entry = meta.getProperty(key);
                    order = queue.addEmailProperty(session, key.substring(offset), entry, 100 + type.ordinal(), order);
                }
            }
        }

        // now the general properties

        order = queue.addEmailProperty(session, "emailSystem", type.name(), 1, order);
        order = queue.addEmailProperty(session, "abSystem", abType.name(), 1, order);
        order = queue.addEmailProperty(session, "emAction", meta.getProperty("emAction"), 1, order);
        order = queue.addEmailProperty(session, "ipAddress", meta.getProperty("ipAddress"), 1, order);
        order = queue.addEmailProperty(session, "emailApp", meta.getProperty("emailApp"), 1, order);
        order = queue.addEmailProperty(session, "emailService", meta.getProperty("emailService"), 1, order);
        order = queue
                .addEmailProperty(session, "internet", meta.getProperty("internet", "false"),
                        1, order);

        // Only an explicit "standard", in any case, is left out. The fallback value lets an absent
        // priority through, and it is queued with the value getProperty returns.
        if (!meta.getProperty("priority", "turnip").equalsIgnoreCase("standard")) {
            order = queue.addEmailProperty(session, "priority", meta.getProperty("priority"), 1, order);
        }

        order = queue.addEmailProperty(session, "status", meta.getProperty("status"), 1, order);
        order = queue.addEmailProperty(session, "categories", meta.getProperty("categories"), 1, order);
        // These three are skipped when empty or a single space, the placeholder this class uses
        // for blank values such as recipient uuids.
        order = addIfValid(session, queue, "senderUUID", meta.getProperty("senderUUID"), 1, order);
        order = addIfValid(session, queue, "personalSubject", meta.getProperty("personalSubject"), 1, order);
        order = addIfValid(session, queue, "retweet", meta.getProperty("retweet"), 1, order);

        // now the special properties
        order = getPO(session, meta.getProperty("uuid"), queue, order, abType);
        // The post office and domain come from ABCache for the item's uuid and the address-book
        // type, and are added only when found.
        order = getDomain(session, meta.getProperty("uuid"), queue, order, abType);
        return order;
    }

    private int addIfValid(Session session, PropertyQueue queue, String key, String property, int type, int order) {
        // A skipped value returns the order unchanged, so no gap appears in the numbering.
        if (Service.hasLength(property) && !property.equals(" ")) {
            return queue.addEmailProperty(session, key, property, type, order);
        } else {
            return order;
        }

    }

    private void populateRecipients(Session session, Properties meta, RecipientQueue queue) {
        // Recipients are separated by ";" and each has colon-separated fields: type, display name,
        // address and an optional uuid, such as "1:Name:addr:id". An absent property splits into
        // one empty entry, which is skipped as too short.
        String[] recipients = meta.getProperty("recipients", "").split(";");
        for (int i = 0; i < recipients.length; i++) {
            String[] parts = MetaNames.COLON_SEP.split(recipients[i]);
            // Entries with fewer than three fields are ignored. A uuid is read only when there are
            // exactly four fields.
            if (parts.length >= 3) { // mandatory

                // validate the type as int
                int rtype = StringUtils.stringToInt(parts[0], 0);
                // An unparsable type is read as 0 through the stringToInt default, and a negative
                // one is clamped to 0.
                if (rtype < 0) {
                    log.warn("Recipient type negative - set to 0");
                    rtype = 0;
                }

                // validate the email address
                EMailAddress ea = EMailAddress.fixEMailAddress(parts[1], parts[2]);
                String recipientMail = ea.getAddress().toLowerCase();

                // validate and assign the optional param
                String recipientUUID = parts.length == 4 && parts[3].trim().length() > 0 ? parts[3].trim() : " ";

                // add the recipient
                Recipient r = new Recipient();
                r.setRecipientDisplay(Audit.filterSurrogatePair(ea.getDisplayName()));
                r.setRecipientMail(recipientMail);
                // A blank uuid is still mapped, using the single-space placeholder as its key.
                r.setUUIDMapping(UUIDCache.getOrFetchOrCreateUUIDMapping(recipientUUID, (short) 0, session));
                queue.addRecipient(r, rtype);

            }
        }
    }

    private void populateItemInstanceVaryingDateProperties(Session session, Properties meta, PropertyQueue queue,
            int subType, int porder) {
        int order = porder;
        // Subtype 0 carries no type-specific properties.
        if (subType == 0) {
            return;
        }

        // The subtype is first collapsed to its base type and then named from
        // MetaNames.itemTypeConstants. The name is compared with the item types handled below.
        String type = DMS.safeListReturn(MetaNames.itemTypeConstants,
                ExchangeToGWTypeUtil.collapseExchangeToGWType(subType), 0, "populateDurationBasedItems");

        // ical
        if (!StringUtils.isEmpty(meta.getProperty("ical"))) {
            // The ical data is kept for any non-zero subtype, not only for appointments.
            order = queue.addEmailProperty(session, "ical", meta.getProperty("ical"), 8, order);
        }

        if (type.equals("Appointment")) {
            order = queue.addEmailProperty(session, "place", meta.getProperty("place"), 1, order);
            // Any value for "isAllDay", even "false", stores "true" together with the start and
            // end days.
            if (meta.getProperty("isAllDay") != null) {
                order = queue.addEmailProperty(session, "isAllDay", "true", 8, order);
                order = queue.addEmailProperty(session, "startDay", meta.getProperty("startDay"), 8, order);
                order = queue.addEmailProperty(session, "endDay", meta.getProperty("endDay"), 8, order);
            }
            if (meta.getProperty("acceptLevel") != null) {
                order = queue.addEmailProperty(session, "acceptLevel", meta.getProperty("acceptLevel"), 8, order);
            }
        }

        if (type.equals("PhoneMessage")) {
            order = queue.addEmailProperty(session, "caller", meta.getProperty("caller"), 1, order);
            order = queue.addEmailProperty(session, "company", meta.getProperty("company"), 1, order);
            order = queue.addEmailProperty(session, "phone", meta.getProperty("phone"), 1, order);
            order = queue.addEmailProperty(session, "phone_flags", meta.getProperty("phone_flags"), 1, order);
        }

        if (type.equals("Note")) {
        }

        if (type.equals("Task")) {
            order = queue.addEmailProperty(session, "assignedDate", meta.getProperty("assignedDate"), 3, order);
            order = queue.addEmailProperty(session, "taskPriority", meta.getProperty("taskPriority"), 1, order);
            order = queue.addEmailProperty(session, "completed", meta.getProperty("completed"), 1, order);
        }

    }

    private int getDomain(Session session, String uuid, PropertyQueue queue, int order, AddressBookSystemTypes type) {
        String domain = null;
        int porder = order;
        // A NullPointerException from the address-book lookup is reported and ignored, so missing
        // address-book data does not fail the store. The order is then returned unchanged.
        try {
            domain = ABCache.getDomainForUUID(uuid, type);
            if (domain != null) {
                porder = queue.addEmailProperty(session, "domain", domain, 1, order);
            }
        } catch (NullPointerException e) {
            ErrorHandle.reportError("getDomain", e);
        }
        return porder;
    }

    private int getPO(Session session, String uuid, PropertyQueue queue, int order, AddressBookSystemTypes type) {
        String postOffice = null;
        int porder = order;
        // Same handling as getDomain, using the post office lookup.
        try {
            postOffice = ABCache.getPostOfficeForUUID(uuid, type);
            if (postOffice != null) {
                porder = queue.addEmailProperty(session, "postoffice", postOffice, 1, order);
            }
        } catch (NullPointerException e) {
            ErrorHandle.reportError("getPO", e);
        }
        return porder;
    }

    /**
     * 
     * @param document
     * @param documentInformation
     * @param email
     * @return has changed :: TRUE :: A new attachment has been added
     */
    private boolean populateAttachments(Document document, ASDoc documentInformation, Message email) {
        // Builds a candidate attachment from this part and adds it only if the message's
        // attachment set does not already contain an equal one. A resent part of a failed
        // transaction is therefore not attached twice.
        Properties meta = documentInformation.getMeta();

        boolean hasChanged = false;
        MessageAttachment attachment = new MessageAttachment();
        // The attachment date is taken from the message's created time, not from the document's
        // storage date.
        attachment.setDate(email.getCreated());
        attachment.setName(documentInformation.getFileName());
        attachment.setSize(documentInformation.getSize());
        if (meta.getProperty("isPersonal", "").equals("true")) {
            attachment.setPersonal(Boolean.TRUE);
        } else {
            attachment.setPersonal(Boolean.FALSE);
        }
        if (Service.hasLength(meta.getProperty("contentID"))) {
            attachment.setContentID(meta.getProperty("contentID"));
        }

        String contentType = meta.getProperty("contentType");
        if (contentType != null) {
            // "text/plain" gives major "text" and minor "plain". A value with no slash leaves both
            // unset, and pieces after a second slash are ignored.
            String conType[] = contentType.split("/");
            if (conType.length > 1) {
                attachment.setMajorContentType(conType[0].trim());
                attachment.setMinorContentType(conType[1].trim());
            }
        }

        attachment.setDocument(document);
        attachment.setMessage(email);

        if (email.getAttachments().contains(attachment)) {
            log.debug("TRANSACTION: skipping double attachment");
        } else {
            // The return value becomes ITEM_CHANGED_ADDED_ATT in insertMessage and causes the
            // message to be saved.
            hasChanged = true;
            email.getAttachments().add(attachment);
        }

        log.debug(email.getName() + " - attachments hasChanged: " + hasChanged);
        return hasChanged;
    }

    @Deprecated
    private void insertMIMEProperties(Properties meta, Message email, PropertyQueue queue, Session hsession) {
        String headers = meta.getProperty("internetHeaders");

        if (!Service.hasLength(headers)) {
            return;
        }
        // Each header entry is split into a name and a value, and only entries that split into
        // exactly two pieces are kept.
        String headerEntries[] = REGEX_SPLIT_HEADERS.split(headers);
        Set<RTNProperty> properties = email.getProperties();
        // Header order numbers start at 100, apart from the low numbers used by
        // populateMiscellaneousCollection.
        int order = 100;
        for (int i = 0; i < headerEntries.length; i++) {
            String hdr[] = REGEX_SPLIT_HEADER_VALUES.split(headerEntries[i]);
            if (hdr.length == 2) {
                String propName = hdr[0];
                String propValue = hdr[1];
                int type = 2;
                // Headers whose names start with "x-", in any case, get type 4. All others get
                // type 2.
                if (propName.toLowerCase().startsWith("x-")) {
                    type = 4; // advanced
                }
                // If the first header is already on the message with the same value, type and
                // order 100, the headers count as stored and none are queued. The check is made
                // only for the first entry.
                if (i == 0 && setContains(propName, propValue, type, order, properties)) {
                    return;
                }
                
                order = queue.addEmailProperty(hsession, propName, propValue, type, order);
            }
        }
    }

    public Document getDocument(Session hsession, String docHash, short serverID) {
        
        // MessageStore does the lookup. getOrAddDocument treats a null result as "not stored yet".
        Document document = MessageStore.getInstance().documents(hsession).getDocument(docHash, serverID);
        
        return document;
    }
    

    public Document getDocumentUsingTagID(Session hsession, String tagID, short serverID) {
        // The lookup is by tag ID, not content hash. A null result with instanceExists set makes
        // getOrAddDocument fail.
        Document document = MessageStore.getInstance().documents(hsession).getDocumentUsingTagID(tagID, serverID);
        
        return document;
    }
    

    /**
     * A linear scan that needs name, order, type and value all to match. Names and values are
     * compared null-safely, so two nulls count as equal.
     */
    private boolean setContains(String name, String value, int type, int order, Set<RTNProperty> set) {
        for (Iterator<RTNProperty> iterator = set.iterator(); iterator.hasNext();) {
            RTNProperty rtnProperty = iterator.next();
            if (rtnProperty.getName() == null ? name == null : rtnProperty.getName().equals(name)) {
                if (rtnProperty.getOrder() == order && rtnProperty.getType() == type) {
                    if (rtnProperty.getValue() == null ? value == null : rtnProperty.getValue().equals(value)) {
                        return true;
                    } // if value matches
                } // if order and type match
            } // if name matches
        }
        return false;
    }

    private void clearAllCaches() {
        // These static caches are cleared as a whole, not just for the item that failed.
        UUIDCache.clearCaches();
        TreeNodesCache.clearCaches();
        NameValuePropertyCache.clearCaches();
    }

    private void unlockDocumentTable(List<ASDoc> asDocList) {
        // Null when the store failed before the list was built. The docLock flag in dbStore1
        // already covers that case.
        if (asDocList == null) {
            return;
        }

        for (final ASDoc myDoc : asDocList) {
            // The key must be built the same way as in lockDocumentTable, hash + "." + tagID. A
            // part without a tag gives "hash.null".
            String lock = myDoc.getHash() + "." + myDoc.getTagID();
            DELTABLE.remove(lock);
        }
    }

    private void lockDocumentTable(List<ASDoc> asDocList) {
        for (final ASDoc myDoc : asDocList) {
            // One key per part goes into DELTABLE, released by unlockDocumentTable in dbStore1's
            // finally.
            String lock = myDoc.getHash() + "." + myDoc.getTagID();
            DELTABLE.add(lock);
        }
    }

    private void transactionEnds(boolean exception, WorkerTransactionManager tm) {
        if (tm == null) {
            return;
        }

        // On success the record is removed from the map, since every queued part has now been
        // stored.
        if (exception == false) {
            if (DEBUG_TRANSACTIONS || log.isTraceEnabled()) {
                log.info("TRANSACTION: Successful transaction, time to clean up: " + tm.getTransactionID());
            }
            WorkerTransactionManager.transactions.remove(tm.getTransactionID());
        } else {
            if (DEBUG_TRANSACTIONS || log.isTraceEnabled()) {
                log.info("TRANSACTION: Transaction failed due to db issue " + tm.getTransactionID());
            }
            // On failure only the last element is removed, which is the part dbStore1 appended.
            // For example, a list of three after the closing part shrinks back to two, ready for
            // that part to be sent again.
            int size = tm.getASDocListElementSize();
            if (size > 0) {
                tm.removeASDocListElement(tm.getASDocListElementSize() - 1);
            } else {
                log.fatal("Malformed transaction size " + size);
            }
            // Puts the record back under its ID, in case it was removed or replaced while this
            // part was being stored.
            WorkerTransactionManager.transactions.put(tm.getTransactionID(), tm);
        }
        // Unlocking lets continuation parts append to the list again.
        tm.setLocked(false);
    }

    private boolean transactionStart(ASDoc asDoc, String transactionID, WorkerTransactionManager.State transState) {
        boolean abort = false;
        boolean addItem = false;
        // Without a transaction ID nothing is registered and the part is stored alone.
        if (Service.hasLength(transactionID)) { // transaction exists
            boolean newTransaction = false;
            switch (transState) {
            case unknown:
                if (DEBUG_TRANSACTIONS || log.isTraceEnabled()) {
                    log.info("TRANSACTION: No transactions will be active.");
                }
                break;
            // The first part of a multi-part item is queued in a new record and not stored yet, so
            // true is returned.
            case start:
                if (DEBUG_TRANSACTIONS || log.isTraceEnabled()) {
                    log.info("TRANSACTION: Start a transaction: " + transactionID);
                }
                newTransaction = true;
                addItem = true;
                abort = true;
                break;
            // A one-part transaction: the record starts empty and no abort is returned. dbStore1
            // then adds this part and stores it at once.
            case start_and_close:
                if (DEBUG_TRANSACTIONS || log.isTraceEnabled()) {
                    log.info("TRANSACTION: Start a transaction [and commit]: " + transactionID);
                }
                newTransaction = true;
                break;
            case continuation:
                if (DEBUG_TRANSACTIONS || log.isTraceEnabled()) {
                    log.info("TRANSACTION: Add to previously created transaction: " + transactionID);
                }
                // look up the temporary object and add this asDoc to it
                WorkerTransactionManager tm = WorkerTransactionManager.transactions.get(transactionID);
                // A continuation part is queued only. It is dropped with an error report if its
                // record is gone, and it is not stored in either case.
                if (tm != null) {
                    if (!tm.addASDocListElement(asDoc)) {
                        log.error("TRANSACTION: Warning: List is locked for " + transactionID + ", "
                                + "indicating a race condition or programming error");
                    }
                    abort = true;
                } else {
                    ErrorHandle.reportError("contTrans",
                            "TRANSACTION: Warning: original transaction ID Object " + transactionID + " is missing "
                                    + WorkerTransactionManager.transactions.size());
                    abort = true;
                }
                break;
            case close_commit:
                if (DEBUG_TRANSACTIONS || log.isTraceEnabled()) {
                    log.info("TRANSACTION: Preparing to commit the transaction: " + transactionID);
                }
                // The closing part goes on to dbStore1, which appends it and stores the whole
                // list. A missing record only gets logged here and becomes a fatal error there.
                WorkerTransactionManager tmget = WorkerTransactionManager.transactions.get(transactionID);
                if (tmget == null) {
                    if (DEBUG_TRANSACTIONS || log.isTraceEnabled()) {
                        log.info("TRANSACTION: About to commit, but item doesn't exist");
                    }
                }
                break;
            // Any other state aborts, so the part is neither queued nor stored.
            default:
                ErrorHandle.reportError("badtrans",
                        "TRANSACTION: Unknown transaction state - aborting commit: " + transactionID);
                abort = true;
                break;
            }

            if (newTransaction) {
                WorkerTransactionManager tm = new WorkerTransactionManager(transactionID);
                if (addItem) {
                    tm.addASDocListElement(asDoc);
                }
                // If a record with this ID already exists, it is replaced by a fresh one. Any
                // parts queued in the old record are discarded after being logged.
                Object previous = WorkerTransactionManager.transactions.putIfAbsent(transactionID, tm);
                if (previous != null) {
                    log.error("TRANSACTION: Warning: Starting a new transaction while old one is extant -- possible data loss");
                    tm = WorkerTransactionManager.transactions.get(transactionID);
                    log.error("TRANSACTION: Old transaction record: " + tm.toString());
                    tm = new WorkerTransactionManager(transactionID);
                    if (addItem) {
                        tm.addASDocListElement(asDoc);
                    }
                    WorkerTransactionManager.transactions.put(transactionID, tm);
                }
            }
        }
        return abort;
    }

}
