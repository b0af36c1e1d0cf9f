/*
 * Copies an old message-archive schema (Node, Email, Document, attachment, t_msg_properties,
 * t_recipients) into new tables such as t_folder, t_message, t_document and t_dsref.
 * migrateDatabase detects the database type from the driver class and reads any resume file. It
 * then prepares the target (triggers, Oracle constraints, clearing t_folder, one recipient index),
 * runs workLoop passes and recreates the indexes. Each table step goes through
 * convertOldTableToNewWithRawJDBC, which reads old rows through a Hibernate scroll or a
 * RangeCursor and buffers them in sqlInsertObjects. Every BATCHSIZE rows, executeJDBCBatch binds
 * them into a per-table, per-database INSERT and commits. persistResumeDetails records the current
 * step and highest ID written per table in an XML file, so a rerun continues; errorOccurred and
 * canceled stop later steps, and the bridge receives progress and errors.
 */
package com.dorroren.management.db.migrate.core;

import com.dorroren.caching.NameValuePropertyCache;
import com.dorroren.caching.RecipientPropertyCache;
import com.dorroren.caching.UUIDCache;
import com.dorroren.cfg.DBCommand;
import com.dorroren.cfg.DBSSQL;
import com.dorroren.cfg.dao.RetainMessageDataAccessException;
import com.dorroren.dao.Node;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.Recipient;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.dao.social.Value;
import com.dorroren.datastore.client.InProcessDataConfigurationFactory;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.db.JDBCUtils;
import com.dorroren.db.SQLServer;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.hibernate.HappyHibernate;
import com.dorroren.hibernate.HibernateSFConfiguration;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.hibernate.SpecialDB;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.JDomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.CacheMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.jdbc.Work;

public class DatabaseMigration {
    /**
     * When set, each step reads through a forward-only Hibernate scroll on inputSession instead of
     * a RangeCursor thread, and it also forces useDatabaseSort on.
     */
    private static boolean useCursorFetch = EngineGlobals.getMisc("migration.usecursorfetch");
    /**
     * True when the "migration.sortonserver" setting is false or cursor fetch is on; workLoop then
     * appends an ORDER BY on the old ID column to each step's select.
     */
    public static boolean useDatabaseSort = false == EngineGlobals.getMisc("migration.sortonserver") || useCursorFetch;
    public static boolean profileMysql = EngineGlobals.getBundleMisc("config/storageconfig", "migration.profilemysql");
    /**
     * When true, the recipients step skips populateDeprecatedUUIDMap, so recipients without a
     * t_recp_properties value all fall back to the single-space UUID mapping in
     * createRecipientFromObjectArray.
     */
    public static boolean disableUUIDPopulation = EngineGlobals.getBundleMisc("config/storageconfig", "migration.disableuuidpopulation");

    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes; maxPacketFix raises the MySQL server's allowed packet
     * size to this when it reads a smaller value, and restoreMaxPacket puts the old value back at
     * the end.
     */
    private static final long MYSQL_MAX_PACKET = 16 * 1024 * 1024;

    private static final String MIGRATION_BUILD = "3.1.09152013";
	private static final MNLogger log = MNLoggerImpl.getMNLogger(DatabaseMigration.class);
	/**
	 * Rows buffered before one JDBC batch is written (default 500); also the JDBC fetch size for
	 * non-MySQL scrolls in getScrollableResults.
	 */
	final static int BATCHSIZE = EngineGlobals.getMiscInt("migration.batch.size", 500);
	/**
	 * Every FLUSHSIZE rows read (default 5000, so rows 5000, 10000, ...) the output session is
	 * flushed and cleared to keep its first-level cache from growing for the whole step.
	 */
	private final static int FLUSHSIZE = EngineGlobals.getMiscInt("migration.flush.size", 5000);
	private final static boolean DEBUG = EngineGlobals.getMisc("migration.debug");
	/**
	 * Old rows waiting for the next batch, one Object[] per select row in select column order;
	 * cleared by checkForBatchUpdates after each batch.
	 */
	private List<Object[]> sqlInsertObjects = new ArrayList<Object[]>(BATCHSIZE);
    /**
     * Rows added since the last batch; checkForBatchUpdates adds it to itemsConverted and resets
     * it.
     */
    private int rawObjectWrites = 0;
	/**
	 * Set by any failing step; checkProcessTableConditions then skips all later steps and
	 * migrateDatabase returns false. Volatile so a value set on one thread is seen by others.
	 */
	private volatile boolean errorOccurred = false;
	protected volatile Throwable lastError = null;
	/**
	 * Latched cancel flag; set through setCanceled or when isCanceled finds the thread
	 * interrupted.
	 */
	private volatile boolean canceled = false;
	public final static String RESUMEFILENAME = "migration3Resume.xml";
	/**
	 * Current resume state: step being processed, highest ID written per table and the folder IDs
	 * seen. Replaced by the file's contents in readInResumeDetails and rewritten by
	 * writeOutResumeDetails.
	 */
	MigrationResumeDetails persistResumeDetails = new MigrationResumeDetails();
    /**
     * ID most recently passed to trackPrimaryID; after a successful executeBatch it is stored as
     * the table's max processed ID, so resume depends on rows arriving in ascending ID order.
     */
    private long lastItemAdded = 0;

	/**
	 * Regex for the literal "{}" placeholder; used with replaceFirst to put the range clause into
	 * each select template.
	 */
	public final static String INSERTER = "\\{\\}";
	/**
	 * inputSession reads the old schema and outputSession writes the new one; both are replaced by
	 * refreshHibernateSession at the start of each step.
	 */
	private Session inputSession = null;
	private Session outputSession = null;
	private boolean isSQLServer;
	private boolean isPostgreSQL;
    private static boolean isOracle;
    private boolean isMySQL;
    private boolean convertDataStore;
	/**
	 * Row total of the current step from its count query; reset per step and passed to the bridge.
	 */
	private long itemsToConvert = 0;
	protected long itemsConverted = 0;
	protected long lastMessageInserted = -1;
	/**
	 * Lower-cased recipientMail mapped to recipientDisplay for t_recipients rows with f_type 100
	 * to 102; filled by populateDeprecatedUUIDMap and read by createRecipientFromObjectArray.
	 */
	private Map<String, String> deprecatedUUIDS = new HashMap<String, String>(0);
	/**
	 * Large blob container ID written into every t_dsref row; 0 when data-store conversion is off.
	 */
	private long dataStoreContainerID;
	private IMigrationBridge bridge;

	/**
	 * Input is refreshed first, then output; each may end up sharing one factory when both
	 * configurations are the same object.
	 */
	private void refreshHibernateSession() {
		inputSession = refreshHibernateSession(inputSession, true);
		outputSession = refreshHibernateSession(outputSession, false);
	}

	/**
	 * With an existing session: flushes, clears and closes it if still open, then opens a new one
	 * from the matching factory. With null: closes the factory's current session first. Any
	 * failure is logged or reported and the method returns whatever session was held at that
	 * moment, which may be the closed one or null.
	 */
	private Session refreshHibernateSession(Session sessionp, boolean input) {
		Session session = sessionp;
		try {
			if (session != null) {
                if (session.isOpen()) {
				    log.info("close session");
					// Flushing before close pushes pending writes of the output session to the
					// database instead of discarding them.
					session.flush();
					session.clear();
				 	session.close();
				}

				log.info("open session " + input);
				session = getSessionFactory(input).openSession();
            } else {
                session = getSessionFactory(input).getCurrentSession();
                if (session != null) {
                    log.info("close sessionc " + input);
                    session.close();
                }

                log.info("open  session " + input);
				session = getSessionFactory(input).openSession();
			}
		} catch (Exception ex) {
		    // Factory build failures arrive wrapped in RetainMessageDataAccessException by
		    // getSessionFactory and go through ErrorHandle; anything else is only logged.
		    if (ex instanceof RetainMessageDataAccessException) {
		        RetainMessageDataAccessException ray = (RetainMessageDataAccessException)ex;
                ErrorHandle.reportError("Could not get a valid session",
                        "Error encountered during migration " + ray.getMessage(), log);

            } else {
                log.error("", ex);
            }
		}

		return session;
	}

	/**
	 * Cached session factories for input and output; the same instance when both sides use one
	 * configuration object; nulled by killSessionFactory.
	 */
	private SessionFactory sfi = null;
	private SessionFactory sfo = null;
	private MigrationParameters migrationParameters = null;
	private String storageType = null;

	/**
	 * Builds factories lazily. The "same" test compares the two DatabaseConfiguration references,
	 * so when getMessageDB() and getOutputMessageDB() return one object, the first call builds a
	 * factory and stores it in both fields; equal but distinct objects get two factories.
	 */
	private synchronized SessionFactory getSessionFactory(boolean input) throws RetainMessageDataAccessException {
		DatabaseConfiguration dc = input ? migrationParameters.getMessageDB() : migrationParameters.getOutputMessageDB();
		boolean same = migrationParameters.getMessageDB() == migrationParameters.getOutputMessageDB();
		if (input) {
			if (sfi == null) {
				sfi = getSessionFactory(dc);
				if (same) {
					sfo = sfi;
				}
			}
		} else {
			if (sfo == null) {
				sfo = getSessionFactory(dc);
				if (same) {
					sfi = sfo;
				}
			}
		}

		return input ? sfi : sfo;
	}

	/**
	 * Relies on initMigration having set the database flags. MySQL URLs get cursor fetch, a
	 * default fetch size of 1000 and batch rewriting; SQL Server URLs get server cursors.
	 * Credentials come from the given configuration.
	 */
	private synchronized SessionFactory getSessionFactory(DatabaseConfiguration dc) throws RetainMessageDataAccessException {
		String dbURL = dc.getDburl() + SQLServer.getAdditionalURL(dc.getDriverClass());
        if (isMySQL()) {
            dbURL += "&useCursorFetch=true";
            dbURL += "&defaultFetchSize=1000&rewriteBatchedStatements=true";
        }
        if (isSQLServer) {
            dbURL += ";useCursors=true";
        }
		log.info("My dbURL=" + dbURL);
		Configuration c = HibernateUtil
				.generateConfiguration(new HibernateSFConfiguration(dc.getDriverClass(), dc.getDbuser(), dc
						.getDbpassword(), dbURL, true, true));
        try {
            return c.buildSessionFactory();
        } catch (RuntimeException e) {
            throw new RetainMessageDataAccessException(e);
        }
	}

	/**
	 * Entry point. Returns true only when every step ran without error or cancellation; then the
	 * resume file is moved aside. On failure or cancel the resume file stays for the next run, and
	 * the bridge is told the run did not complete.
	 */
	public boolean migrateDatabase(MigrationParameters migrateParams) throws FileNotFoundException {
        try {
            log.info("MigrationDatabase method called - build=" + MIGRATION_BUILD);
            String misc_props = "not found";
            String baseDir = "not found";
            // Resource paths are logged only for diagnosis; a missing resource leaves "not found"
            // in the log instead of stopping the run.
            try { misc_props = String.class.getResource("/config/misc.properties").getPath(); } catch (Throwable t) { }
            try { baseDir = String.class.getResource("/").getPath(); } catch (Throwable t) { }
            log.info("baseDir: " + baseDir + ", misc_props: " + misc_props);

            setBridge(migrateParams.getBridge());
            storageType = migrateParams.getStorageType();
            migrationParameters = migrateParams;

            // Must follow the assignments above, since it reads migrationParameters and
            // storageType.
            initMigration();

            log.info("clearing caches");

            // The static caches map UUIDs, recipients and name/value strings to output-database
            // IDs; clearing them keeps entries from an earlier run from being reused.
            UUIDCache.clearCaches();
            RecipientPropertyCache.clearCaches();
            NameValuePropertyCache.clearCaches();
            try {
                getBridge().migrationBegins();
                // Resume details are loaded before dropIndexes because the drop step is skipped
                // when the saved step lies beyond it.
                readInResumeDetails();
                errorOccurred = false;

                // If the SQL configuration cannot load, dbcommands stays null:
                // prepareDatabaseForMigration returns 0, restoreIndexes does nothing, and
                // errorOccurred makes workLoop skip every table step.
                DBSSQL dbcommands = null;
                try {
                    dbcommands = DBSSQL.reloadCfg();
                } catch (ClassNotFoundException ex) {
                    log.info("Could not load the sql specific statements");
                    bridge.error(ex);
                    errorOccurred = true;
                    lastError = ex;
                }

                dropIndexes(dbcommands);

                workLoop();

                restoreIndexes(dbcommands);

                // Error is checked before cancellation; in both cases the resume file is kept.
                if (errorOccurred) {
                    log.info("Migration failed");
                    return false;
                }

                if (isCanceled()) {
                    log.info("Migration canceled");
                    System.out.println("canceled");
                    return false;
                }

                log.info("Migration successful at: " + new Date());
                removeResumeFile();
            } finally {
                log.info("Finally migrateDatabase()");
                killSessionFactory();
                if (isMySQL()) {
                    restoreMaxPacket();
                }
                getBridge().migrationComplete(errorOccurred || isCanceled(), convertDataStore); // a cancelled run is not marked migrated
            }
        } catch (Exception e) {
            log.error("", e);
            getBridge().error(e);
            return false;
        }
		return true;
	}

    /**
     * Sets at most one database flag by exact driver-class match; with none set, handleTriggers
     * falls back to the MySQL triggers. convertDataStore must be set before
     * getDataStoreContainerID, which reads it.
     */
    private void initMigration() {
        isSQLServer = checkForDBServer("net.sourceforge.jtds.jdbc.Driver");
        isPostgreSQL =  checkForDBServer("org.postgresql.Driver");
        isOracle = checkForDBServer("oracle.jdbc.OracleDriver");
        isMySQL =  checkForDBServer("com.mysql.jdbc.Driver");
        convertDataStore = checkForDataStoreConverstion();
		dataStoreContainerID = getDataStoreContainerID();
        log.info("Will use batchsize=" + BATCHSIZE);
        if (isMySQL()) {
            maxPacketFix();
        }
    }

    /**
     * Skipped when the resume step lies past drop. The command count from
     * prepareDatabaseForMigration goes to endStep even if it fails part way (0 then).
     */
    private void dropIndexes(DBSSQL dbcommands) {
        if (checkProcessTableConditions(MigrationProgressConstants.MigrationSteps.drop)) {
            long l = 0;
            try {
                getBridge().beginStep(MigrationProgressConstants.MigrationSteps.drop);
                l = prepareDatabaseForMigration(dbcommands);
            } finally {
                getBridge().endStep(MigrationProgressConstants.MigrationSteps.drop, l);
            }
        } else {
            log.info("Skipping drop step, because it's a resume.");
        }
    }

    /**
     * Re-enables the two Oracle constraints disabled in prepareDatabaseForMigration, then creates
     * the FK indexes (not on MySQL) and the additional indexes. Skipped after an error, a cancel,
     * or in data-store-only mode.
     */
    private void restoreIndexes(DBSSQL dbcommands) {
        if (dbcommands != null && checkProcessTableConditions(MigrationProgressConstants.MigrationSteps.index)) {
            long l = 0;
            try {
                getBridge().beginStep(MigrationProgressConstants.MigrationSteps.index);
                if (isOracle()) {
                    List<DBCommand> sqlCommandDropFK = new ArrayList<DBCommand>();
                    sqlCommandDropFK.add(new DBCommand(3, "alter table T_FOLDER enable constraint FK_PARENT_ID_F"));
                    sqlCommandDropFK.add(new DBCommand(3, "alter table T_MESSAGE enable constraint FK_MESSAGE_ID_M"));

                    // This call sets the resume step to drop briefly; the index call below sets it
                    // to index.
                    executeJDBCCommands(sqlCommandDropFK, MigrationProgressConstants.MigrationSteps.drop, false, true);
                }

                List<DBCommand> createCommands = new ArrayList<DBCommand>();
                if (!isMySQL()) {
                    createCommands.addAll(dbcommands.getSortedMessageDB3FKIndexes());
                }
                createCommands.addAll(dbcommands.getSortedMessageDBAdditionalIndexes());
                l = createCommands.size();
                // recipientIndex is false here, so the idx_rMail_uuid_r index already created in
                // the drop step is counted but not run again.
                executeJDBCCommands(createCommands, MigrationProgressConstants.MigrationSteps.index, false, false);
            } finally {
                getBridge().endStep(MigrationProgressConstants.MigrationSteps.index, l);
            }
        }
    }

    /**
     * Each pass runs the steps in a fixed order. t_folder must precede t_message because message
     * parents are classified by the folder IDs recorded. t_message fixes the pass's maximum email
     * ID, which later steps use as their upper bound, and t_document fixes the maximum document ID
     * used by attachments. Pass 1 always runs; later passes run only while the bridge agrees.
     */
    private void workLoop() {
        long migratedItems = -1;
        long stepItems = 0;
        int pass = 0;
        while(true) {
            if (isCanceled()) {
                log.info("Exiting because of cancellation...");
                return;
            }

            pass++;
            log.info("Next pass: " + pass);

            // For example, before pass 2 the bridge gets nextPass(rows migrated in pass 1, 1);
            // false ends the loop.
            if (pass > 1 && !bridge.nextPass(migratedItems, pass - 1)) {
                break;
            }

            migratedItems = 0;
            // Resetting to -1 lets determineMinMax capture fresh upper bounds for this pass.
            setMaxEmailIdToMigrationInPass(-1);
            setMaxDocIdToMigrationInPass(-1);

            // Runs every pass; finding a node that is its own parent sets errorOccurred, which
            // makes every step below skip.
            detectSelfRefrential();

            if (checkProcessTableConditions(MigrationProgressConstants.MigrationSteps.t_folder)) {
                try {
                    getBridge().beginStep(MigrationProgressConstants.MigrationSteps.t_folder);
                    // In this template "{}" sits between "where" and "type =1", so the range
                    // clause inserted by formSelectStatement ends with "and".
                    String order = useDatabaseSort ? " order by node_id asc" : "";
                    migratedItems += (stepItems = convertOldTableToNewWithRawJDBC("Select node_id, parent_id, uuid, name, subtype from Node where {} type =1" + order,
                            MigrationProgressConstants.MigrationSteps.t_folder, "Select count(node_id) from Node where type =1"));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    getBridge().endStep(MigrationProgressConstants.MigrationSteps.t_folder, stepItems);
                }
            }

            if (checkProcessTableConditions(MigrationProgressConstants.MigrationSteps.t_message)) {
                try {
                    getBridge().beginStep(MigrationProgressConstants.MigrationSteps.t_message);
                    String order = useDatabaseSort ? " order by Email.node_id asc" : "";
                    migratedItems += (stepItems = convertOldTableToNewWithRawJDBC("Select Email.node_id, Node.parent_id, Node.uuid, Node.deleted, Email.f_read, Email.indexed, Email.msgid, Email.subject, Node.subtype, Email.boxType, Email.senderDisplay, Email.sender, Email.created, Email.delivered, Email.f_beg, Email.f_done, Email.attachmentCount, Email.stored, Email.expire from Email inner join Node ON Email.node_id = Node.node_id {}" + order,
                            MigrationProgressConstants.MigrationSteps.t_message, "Select count(node_id) from Email"));
                } finally {
                    getBridge().endStep(MigrationProgressConstants.MigrationSteps.t_message, stepItems);
                }
            }

            if (checkProcessTableConditions(MigrationProgressConstants.MigrationSteps.t_document)) {
                try {
                    getBridge().beginStep(MigrationProgressConstants.MigrationSteps.t_document);
                    String order = useDatabaseSort ? " order by doc_id asc" : "";
                    migratedItems += (stepItems = convertOldTableToNewWithRawJDBC("Select doc_id, hash, tagID, storeType, serverID, compressionMethod, encryptionMethod, hashMethod, date from Document {}" + order,
                            MigrationProgressConstants.MigrationSteps.t_document, "Select count(doc_id) from Document"));
                } finally {
                    getBridge().endStep(MigrationProgressConstants.MigrationSteps.t_document, stepItems);
                }
            }

            if (convertDataStore) {
                if (checkProcessTableConditions(MigrationProgressConstants.MigrationSteps.t_dsref)) {
                    try {
                        getBridge().beginStep(MigrationProgressConstants.MigrationSteps.t_dsref);
                        // This select always orders by doc_id, whatever useDatabaseSort says; its
                        // fourth column is the largest attachment f_size of each document, used as
                        // the t_dsref size.
                        migratedItems += (stepItems = convertOldTableToNewWithRawJDBC("Select hash, tagID, date, (select max(f_size) from attachment where attachment.document_id = Document.doc_id), doc_id from Document {} order by doc_id asc",
                                MigrationProgressConstants.MigrationSteps.t_dsref, "Select count(doc_id) from Document"));
                    } finally {
                        getBridge().endStep(MigrationProgressConstants.MigrationSteps.t_dsref, stepItems);
                    }
                }
            } else {
                log.warn("Skipping DATASTORE - asconfig says it isn't needed");
            }

            if (checkProcessTableConditions(MigrationProgressConstants.MigrationSteps.t_message_attachments)) {
                try {
                    getBridge().beginStep(MigrationProgressConstants.MigrationSteps.t_message_attachments);
                    String order = useDatabaseSort ? " order by email_id asc" : "";
                    migratedItems += (stepItems = convertOldTableToNewWithRawJDBC("Select document_id, email_id, name, contentID, majorContentType, minorContentType, f_size from attachment {}" + order,
                            MigrationProgressConstants.MigrationSteps.t_message_attachments, "Select count(email_id) from attachment"));
                } finally {
                    getBridge().endStep(MigrationProgressConstants.MigrationSteps.t_message_attachments, stepItems);
                }
            }

            if (checkProcessTableConditions(MigrationProgressConstants.MigrationSteps.t_message_properties)) {
                try {
                    getBridge().beginStep(MigrationProgressConstants.MigrationSteps.t_message_properties);
                    String order = useDatabaseSort ? " order by id asc" : "";
                    migratedItems += (stepItems = convertOldTableToNewWithRawJDBC("Select id, email_id, name, value, f_type, f_order from t_msg_properties {}" + order,
                            MigrationProgressConstants.MigrationSteps.t_message_properties, "Select count(email_id) from t_msg_properties"));
                } finally {
                    getBridge().endStep(MigrationProgressConstants.MigrationSteps.t_message_properties, stepItems);
                }
            }

            if (checkProcessTableConditions(MigrationProgressConstants.MigrationSteps.t_message_recipients)) {
                try {
                    getBridge().beginStep(MigrationProgressConstants.MigrationSteps.t_message_recipients);
                    String order = useDatabaseSort ? " order by t_recipients.recipient_id asc" : "";
                    // The left join keeps recipients with no t_recp_properties row, whose value
                    // column is then null and triggers the deprecated-UUID fallback. Rows with
                    // f_type 200 go to the sender UUID step and 100 to 102 are read by
                    // populateDeprecatedUUIDMap.
                    migratedItems += (stepItems = convertOldTableToNewWithRawJDBC("Select t_recipients.email_id, t_recipients.recipientMail, t_recipients.recipientDisplay, t_recp_properties.value, t_recipients.f_type, t_recipients.recipient_id from t_recipients left join t_recp_properties on t_recipients.recipient_id = t_recp_properties.recip_id where {} t_recipients.f_type != 200 and t_recipients.f_type != 100 and t_recipients.f_type != 101 and t_recipients.f_type != 102" + order,
                            MigrationProgressConstants.MigrationSteps.t_message_recipients, "Select count(email_id) from t_recipients where f_type != 200 and f_type != 100 and f_type != 101 and f_type != 102"));
                } finally {
                    getBridge().endStep(MigrationProgressConstants.MigrationSteps.t_message_recipients, stepItems);
                }
            }

            if (checkProcessTableConditions(MigrationProgressConstants.MigrationSteps.t_message_properties_sender_uuid)) {
                try {
                    getBridge().beginStep(MigrationProgressConstants.MigrationSteps.t_message_properties_sender_uuid);
                    String order = useDatabaseSort ? " order by email_id asc" : "";
                    // Rows with f_type 200 become senderUUID message properties in
                    // createInsertSenderUUIDStatement.
                    migratedItems += (stepItems = convertOldTableToNewWithRawJDBC("Select email_id, recipientDisplay, f_type, recipient_id from t_recipients where {} f_type = 200" + order,
                            MigrationProgressConstants.MigrationSteps.t_message_properties_sender_uuid, "Select count(email_id) from t_recipients where f_type = 200"));
                } finally {
                    getBridge().endStep(MigrationProgressConstants.MigrationSteps.t_message_properties_sender_uuid, stepItems);
                }
            }
        }

        log.info("Exiting because nextPass() returned false");
    }

    /**
     * getResumeFileName creates the file if missing, so it exists here. createTempFile reserves a
     * unique "rtn*.log" name in the same directory and deletes the placeholder so renameTo can
     * take that name.
     */
    private void removeResumeFile() throws IOException {
        File resumeFile = new File(getResumeFileName());
        if (resumeFile.exists()) {
            File newFile = File.createTempFile("rtn", ".log", resumeFile.getParentFile());
            newFile.delete();
            resumeFile.renameTo(newFile);
            log.info("Moved resume file to " + newFile);
        }
    }

    /**
     * Queries up to 200 Node rows whose parent is themselves; any hit flags an error and logs
     * those rows. The transaction is committed on success, and the session is handed to
     * HappyHibernate for closing either way.
     */
    private void detectSelfRefrential() {
        refreshHibernateSession();
        boolean bad = false;
        try {
            inputSession.beginTransaction();
            List<Node> nodes = inputSession.createQuery(
                    "from Node n where n.id = n.parentContainer.id")
                    .setMaxResults(200)
                    .list();
            if (nodes != null && !nodes.isEmpty()) {
                bridge.error(new IOException("Node table has messages pointing to themselves. This must be corrected."));
                errorOccurred = true;
                lastError = new IOException("Node table has messages pointing to themselves. This must be corrected.");
                log.error("Node table has some self referential messages. Here are 200 of them ");
                for (Node node : nodes) {
                    log.error(node + "");
                }
            }

            inputSession.getTransaction().commit();
        } catch (RuntimeException e) {
            bad = true;
            log.error("", e);
        } finally {
            HappyHibernate h = new HappyHibernate(inputSession);
            h.closeHibernate(bad,true,false);
        }
    }

    /**
     * Server value read by maxPacketFix; -1 until then, and restoreMaxPacket acts only when it is
     * positive.
     */
    private volatile long maxPacket = -1;
    /**
     * Uses the root credentials, since the change is to a server-wide setting. Example: a server
     * reporting 4,194,304 is below 16,777,216, so it is set to 16,777,216 and 4,194,304 stays in
     * maxPacket for restoring.
     */
    private void maxPacketFix() {
        log.info("Check max_packet...");
        DatabaseConfiguration root = migrationParameters.getRootConfiguration();
        String dbDriver = migrationParameters.getMessageDB().getDriverClass();
        String dbURL = migrationParameters.getMessageDB().getDburl();
        maxPacket = JDBCUtils.checkAllowedPackets(dbURL, dbDriver, root.getDbuser(), root.getDbpassword());
        log.info("got max_packet_received: " + maxPacket);
        if (maxPacket < MYSQL_MAX_PACKET) {
            log.info("Too small. Temporarily swap global here");
            try {
                JDBCUtils.setAllowedPackets(MYSQL_MAX_PACKET, dbURL, dbDriver, root.getDbuser(), root.getDbpassword());
                log.info("Set max_packet to " + MYSQL_MAX_PACKET);
            } catch (SQLException e) {
                log.error("", e);
            }
        }
    }

    /**
     * Restores only when the current value differs from the saved one and a saved value exists.
     * Example: saved 4,194,304, current 16,777,216, so 4,194,304 is written back; if nothing was
     * raised both match and nothing is written.
     */
    private void restoreMaxPacket() {
        log.info("Check max_packet...");
        DatabaseConfiguration root = migrationParameters.getRootConfiguration();
        String dbDriver = migrationParameters.getMessageDB().getDriverClass();
        String dbURL = migrationParameters.getMessageDB().getDburl();
        long mp = JDBCUtils.checkAllowedPackets(dbURL, dbDriver, root.getDbuser(), root.getDbpassword());
        log.info("got max_packet_received: " + mp);
        if (maxPacket != mp && maxPacket > 0) {
            log.info("Restore old max packet value of " + maxPacket);
            try {
                JDBCUtils.setAllowedPackets(maxPacket, dbURL, dbDriver, root.getDbuser(), root.getDbpassword());
                log.info("Set max_packet to " + maxPacket);
            } catch (SQLException e) {
                log.error("", e);
            }
        }
    }


    /**
     * Returns false when the bridge asks to skip the step. In data-store-only mode every step but
     * t_dsref is refused, and t_dsref runs even after an error or cancel. Otherwise an earlier
     * error or cancel refuses the step. The drop step is also refused when the saved resume step's
     * enum ordinal lies beyond drop.
     */
    private boolean checkProcessTableConditions(MigrationProgressConstants.MigrationSteps tableName) {
		boolean processTable = true;
        if (bridge.skipStep(tableName)) {
            processTable = false;
        }
		// If we only want the datastore then only convert this when it matches
		if (migrationParameters.isDataStoreOnly()) {
			if (!tableName.equals(MigrationProgressConstants.MigrationSteps.t_dsref)) {
				log.info("Skipping " + tableName + " becaue datastore only mode is on");
				return false;
			}
		} else if (errorOccurred || isCanceled()) {
			log.info("Population of " + tableName + " skipped due to a previous error or user cancellation");
			processTable = false;
		}

        if ( MigrationProgressConstants.MigrationSteps.drop.equals(tableName)) {
            if (persistResumeDetails.getResumeTableName() != null && persistResumeDetails.getResumeTableName().ordinal() > MigrationProgressConstants.MigrationSteps.drop.ordinal()) {
                processTable = false;
            }
        }

		return processTable;
	}

	/**
	 * Close failures are only logged; both fields are nulled so the next getSessionFactory builds
	 * new factories.
	 */
	private synchronized void killSessionFactory() {
		if (sfi != null) {
			try {
				sfi.close();
			} catch (Exception e) {
				log.error("", e);
			}
			sfi = null;
		}
		if (sfo != null) {
			try {
				sfo.close();
			} catch (Exception e) {
				log.error("", e);
			}
			sfo = null;
		}
	}

	/**
	 * Thread.interrupted() clears the thread's interrupt flag, so an interrupt is turned into the
	 * sticky canceled flag the first time this runs. Every call logs while canceled.
	 */
	public boolean isCanceled() {
		if (!canceled && Thread.interrupted()) {
			canceled = true;
		}

		if (canceled) {
			log.info("canceled");
		}

		return canceled;
	}

	/**
	 * Can also clear a cancellation by passing false.
	 */
	public void setCanceled(boolean cancel) {
		canceled = cancel;
	}

	/**
	 * Returns the number of commands for endStep. Triggers count as a fixed 6 whatever the list
	 * length, plus 1 for the t_folder delete and 1 if the recipient index is found; example:
	 * triggers succeed and the index exists, giving 8. Returns 0 when dbcommands is null, on
	 * cancel, or when the triggers fail, and then runs nothing else.
	 */
	private long prepareDatabaseForMigration(DBSSQL dbcommands) {
        long commands = 0;
	    if (dbcommands == null || isCanceled()) return commands;

	    List<DBCommand> sqlCommands = new ArrayList<DBCommand> ();

        log.info("Trigger creation....");
        commands = 6;
        boolean success = handleTriggers(dbcommands);
        log.info("Triggers  ... " + success);


        if (!success) {
            return 0;
        }
        // These two constraints stay disabled through the table steps and are re-enabled in
        // restoreIndexes.
        if (isOracle()) {
            List<DBCommand> sqlCommandDropFK = new ArrayList<DBCommand>();
            sqlCommandDropFK.add(new DBCommand(3, "alter table T_FOLDER disable constraint FK_PARENT_ID_F"));
            sqlCommandDropFK.add(new DBCommand(3, "alter table T_MESSAGE disable constraint FK_MESSAGE_ID_M"));

            executeJDBCCommands(sqlCommandDropFK, MigrationProgressConstants.MigrationSteps.drop, false, true);
        }
        // Remove ALL old folder data
        sqlCommands.add(new DBCommand(3, "delete from t_folder"));
        commands++;
        // Create the recipient mail/uuid index up front
        List<DBCommand> sql2 = dbcommands.getSortedMessageDBAdditionalIndexes();
        for (DBCommand s : sql2) {
            if (s.getCommand().contains(" idx_rMail_uuid_r ON t_recipient")) {
                sqlCommands.add(s);
                commands++;
                break;
            }
        }
        // Run the SQL!
        executeJDBCCommands(sqlCommands, MigrationProgressConstants.MigrationSteps.drop, false, true);

        return commands;
    }

    /**
     * Picks the trigger list for the detected database, MySQL being the fallback, and runs it
     * through a temporary factory with root credentials. Any DBException returned becomes a
     * SQLException. On failure, errorOccurred is set, the resume file is written and false is
     * returned. The temporary factory is closed in every case.
     */
    private boolean handleTriggers(DBSSQL dbcommands) {
        boolean success = false;
        List<DBCommand> sqlCommands = new ArrayList<DBCommand> ();

        // Load the correct triggers we need based on the DB
        if (isOracle()) {
            // Oracle Triggers
            sqlCommands.addAll(dbcommands.getSortedOracleTriggers());
        } else if(isPostgreSQL) {
            // Postgres Triggers
            sqlCommands.addAll(dbcommands.getSortedPostgresTriggers());
        } else if(isSQLServer) {
            sqlCommands.addAll(dbcommands.getSortedMssqlTriggers());
        } else {
            sqlCommands.addAll(dbcommands.getSortedMysqlTriggers());
        }

        SessionFactory sessionFactoryWithRootRights = null;

        try {
            DatabaseConfiguration root = migrationParameters.getRootConfiguration();

            // The resume step is set to index before the triggers run, so the file written on
            // failure records index.
            persistResumeDetails.setResumeTableName(MigrationProgressConstants.MigrationSteps.index);

            // Create a new session factory with root rights
            log.info("Create temporary uncached session factory...");
            sessionFactoryWithRootRights = HibernateUtil.getSessionFactory(
                    migrationParameters.getMessageDB().getDriverClass(), migrationParameters.getMessageDB().getDburl(),
                    root.getDbuser(), root.getDbpassword(), null, false);

            String dbDriver = migrationParameters.getMessageDB().getDriverClass();
            List<SpecialDB.DBException> list = new SpecialDB(sessionFactoryWithRootRights, dbDriver).executeSQLList(sqlCommands, -1);
            if (list != null && !list.isEmpty()) {
                log.error("Error creating triggers");
                throw new SQLException(list.toString());
            }

            success = true;
        } catch (Exception e) {
            // An interruption becomes a cancellation, and the interrupt flag is set again for code
            // further up the stack.
            if(e instanceof InterruptedException) {
                setCanceled(true);
                Thread.currentThread().interrupt();
            }
            e.printStackTrace();
            log.error("migrate", e);
            bridge.error(e);
            errorOccurred = true;
            lastError = e;

            writeOutResumeDetails();
            updateUIStatus(MigrationProgressConstants.MigrationSteps.drop);
            return false;
        } finally {
            if (sessionFactoryWithRootRights != null) {
                try {
                    log.info("Remove temporary uncached session factory...");
                    sessionFactoryWithRootRights.close();
                } catch (Exception e) {
                    if(e instanceof InterruptedException) {
                        setCanceled(true);
                        Thread.currentThread().interrupt();
                    }
                }
                sessionFactoryWithRootRights = null;
            }
        }
        return success;
    }

    /**
     * Null or empty UUIDs are replaced by a single space, so all such rows share one mapping.
     * Lookup, and creation when missing, goes through UUIDCache on outputSession; the one-argument
     * form passes commit=false.
     */
    private UUIDMapping getUUIDMapping(String uuidp, boolean commit) {
		String uuid = uuidp;

		if (StringUtils.isEmpty(uuidp)) {
			uuid = " ";
		}

		UUIDMapping map = UUIDCache.getOrFetchOrCreateUUIDMapping(uuid, (short) 0, commit, outputSession);

		return map;
	}

	private UUIDMapping getUUIDMapping(String uuid) {
		return getUUIDMapping(uuid, false);
	}

	/**
	 * This works by doing the select and pulling the data out of the java object the query returns then inserting it
	 * into the database raw sql via the above functions with some extra logic because of some inconsistencies.
	 *
	 * @return the number of rows read from the old table
	 */
	private long convertOldTableToNewWithRawJDBC(String oldTableSelect, MigrationProgressConstants.MigrationSteps newTableName, String oldTableCount) {
		// Each step starts with fresh sessions.
		refreshHibernateSession();
		log.info("Pre populating " + newTableName + " table");

		boolean error = false;
		long line = 0;
        boolean scrollableCursor = useCursorFetch;
		try {
			inputSession.beginTransaction();
			outputSession.beginTransaction();
            // Recorded before any work so a failure anywhere in this step writes this step into
            // the resume file.
            persistResumeDetails.setResumeTableName(newTableName);

            if (newTableName.equals(MigrationProgressConstants.MigrationSteps.t_message_recipients)) {
                if (!disableUUIDPopulation ) {
                    // The deprecated map must be filled before any recipient batch, because
                    // createRecipientFromObjectArray reads it.
                    populateDeprecatedUUIDMap(oldTableCount);
                } else {
                    log.info("populateDeprecatedUUIDMap() is disabled");
                }
            }

			itemsToConvert = 0;
			itemsConverted = 0;
			updateUIStatus(newTableName);

			log.info("Before convertCount");
			bridge.beginCount(newTableName);
			Object convertCount = inputSession.createSQLQuery(oldTableCount).uniqueResult();
			log.info("After convertCount1");

			// The count comes back as BigInteger, Integer or BigDecimal depending on the driver;
			// any other type leaves itemsToConvert at 0.
			if (convertCount instanceof BigInteger)
				itemsToConvert = ((BigInteger) convertCount).longValue();
			else if (convertCount instanceof Integer) {
				itemsToConvert = (((Integer) convertCount).intValue());
			} else if (convertCount instanceof BigDecimal) {
				itemsToConvert = (((BigDecimal) convertCount).longValue());
			}

            bridge.setCount(itemsToConvert, newTableName);
			log.info("before main select " + itemsToConvert);

            // Without cursor fetch, the input session is finished and dropped here because
            // RangeCursor reads through sfi on its own; errors closing it are ignored.
            if (!scrollableCursor) {
                try {
                    inputSession.getTransaction().commit();
                    inputSession.close();
                } catch (Exception e) {
                  // oh well
                }
                inputSession = null;
            }

            ScrollableResults oldRow = null;
            Thread thread = null;
            // Both readers are used as ScrollableResults; RangeCursor is a thread started here
            // that feeds rows and is interrupted in the finally below.
            if (scrollableCursor) {
                String stableSelect = formSelectStatement(oldTableSelect, newTableName, oldTableCount);
                oldRow = getScrollableResults(stableSelect);
            } else {
                RangeCursor cursor = new RangeCursor(oldTableSelect, newTableName, this, sfi, oldTableCount);
                cursor.start();
                thread = cursor;
                oldRow = cursor;
            }
            log.info("After main select");

            try {
                // The loop stops at the end of the data, on cancellation or after any error.
                while (oldRow.next() && !isCanceled() && !errorOccurred) {
                    line++;
                    if (DEBUG) {
                        log.info("line #" + line);
                    }

                    sqlInsertObjects.add(oldRow.get());
                    rawObjectWrites++;

                    // With BATCHSIZE 500, rows 1 to 500 are buffered and written when row 500
                    // arrives. A batch failure leaves its exception in jdbc, and rethrowing it
                    // ends the step through the catch below.
                    if (rawObjectWrites >= BATCHSIZE) {
                        checkForBatchUpdates(newTableName, true);
                        if (jdbc != null) throw jdbc;
                    }

                    if (line % FLUSHSIZE == 0) {
                        outputSession.flush();
                        outputSession.clear();
                    }

                    bridge.newItem(line, newTableName);
                }
            } finally {
                // Interrupting stops the RangeCursor thread even when the loop ended by an
                // exception.
                if (thread != null) {
                    thread.interrupt();
                }
            }

			log.info("Completed main loop");

			// Writes the remainder; with 1,234 rows and batch size 500, batches go out at 500 and
			// 1000 and the last 234 rows here. With nothing buffered, the binders add nothing and
			// no batch executes.
			checkForBatchUpdates(newTableName, true);
            if (jdbc != null) throw jdbc;

            log.info("About to commit");
            oldRow.close();

            if (scrollableCursor) {
                inputSession.getTransaction().commit();
            }
		    outputSession.getTransaction().commit();
		} catch (Exception e) {
			log.info("mainErrorcatch", e);
			if(e instanceof InterruptedException) {
				setCanceled(true);
				Thread.currentThread().interrupt();
			}
			ErrorHandle.reportError("convertOldTableToNewWithRawJDBC: " + newTableName, "Error encountered during migration " + e.getMessage(), log);
			error = true;
			bridge.error(e);
			errorOccurred = true;
			lastError = e;

			writeOutResumeDetails();
        } finally {
            // The resume file is written at the end of every step, after success and after failure
            // alike.
            writeOutResumeDetails();

            HappyHibernate h = null;
            // In range mode the input session was already closed above, so only the output session
            // is closed here.
            if (inputSession != null && scrollableCursor) {
                h = new HappyHibernate(inputSession);
                log.info("Finally closeHibernate input");
                h.closeHibernate(error);
            }
            h = new HappyHibernate(outputSession);
            log.info("Finally closeHibernate");
            h.closeHibernate(error);

            if (!error) {
                log.info("Pre population of " + newTableName + " table completed successfully");
                // After a successful step the per-item resume position is reset to 0.
                persistResumeDetails.setResumeOnItem(0);
            } else {
                log.info("Pre population of " + newTableName + " table failed");
            }
        }
        log.info("Finished pre population of " + newTableName + " table");
		// Counts rows read, including those the binders skip for null IDs.
		return line;
	}

    /**
     * Both forms are forward-only, read-only and bypass the second-level cache. MySQL gets no
     * explicit fetch size because its URL already sets cursor fetch and defaultFetchSize=1000;
     * other drivers fetch BATCHSIZE rows at a time.
     */
    private ScrollableResults getScrollableResults(String stableSelect) {
        if (isMySQL()) {
            return inputSession.createSQLQuery(stableSelect).setCacheMode(CacheMode.IGNORE).setReadOnly(true)
                                .scroll(ScrollMode.FORWARD_ONLY);
        } else {
            return inputSession.createSQLQuery(stableSelect).setFetchSize(BATCHSIZE)
                                        .setCacheMode(CacheMode.IGNORE).setReadOnly(true)
                                        .scroll(ScrollMode.FORWARD_ONLY);
        }
    }

    /**
     * Turns the step's template into a bounded select by replacing "{}" with an ID range. The
     * start is the saved max processed ID when positive, else minId - 1 so ">" includes minId.
     * Example for t_document with minId 1, maxId 1000 and no saved ID: "where doc_id > 0 and
     * COL<=1000", where COL is the step's old ID column. With a saved ID of 500 it becomes "where
     * doc_id > 500 and COL<=1000".
     */
    protected String formSelectStatement(String oldTableSelect, MigrationProgressConstants.MigrationSteps newTableName, String oldTableCount) {
        long[] minMax = determineMinMax(inputSession, newTableName, oldTableCount);
        long minId = minMax[0];
        long maxId = minMax[1];
        long maxDocumentId = minMax[2];

        String stableSelect = oldTableSelect;
        // On Oracle the Document date column is selected as f_date instead of date.
        if (newTableName.equals(MigrationProgressConstants.MigrationSteps.t_document) && isOracle()) {
            stableSelect = "Select doc_id, hash, tagID, storeType, serverID, compressionMethod, encryptionMethod, hashMethod, f_date from Document {}" + (useDatabaseSort ? " order by doc_id asc" : "");
        } else if (newTableName.equals(MigrationProgressConstants.MigrationSteps.t_dsref) && isOracle()) {
            stableSelect = "Select hash, tagID, f_date, (select max(f_size) from attachment where attachment.document_id = Document.doc_id),doc_id from Document {} order by doc_id asc";
        }
        String resumeWhereAddition = "";
        long maxProcessedID = persistResumeDetails.getMaxProcessedID(newTableName);
        long startItemId = (maxProcessedID > 0 ? maxProcessedID : (minId  - 1));
        String idColumnName = MigrationSQLConstants.oldIdColumns.get(MigrationSQLConstants.newTables.indexOf(newTableName.name()));
        String range = String.valueOf(startItemId) + " and " +  idColumnName + "<=" + maxId;
        // Attachments are further limited to documents no newer than the pass's maximum document
        // ID, captured in the t_document step.
        if (newTableName.equals(MigrationProgressConstants.MigrationSteps.t_message_attachments)) {
            range += " and document_id <=" + String.valueOf(maxDocumentId);
        }
        if (newTableName.equals(MigrationProgressConstants.MigrationSteps.t_document)) {
            resumeWhereAddition = "where doc_id > {}".replaceFirst(INSERTER, range);
        } else if (newTableName.equals(MigrationProgressConstants.MigrationSteps.t_folder)) {
            // Templates with an existing "where" get a clause ending in "and"; those without get
            // one starting with "where".
            resumeWhereAddition = "node_id > {} and".replaceFirst(INSERTER, range);
        } else if (newTableName.equals(MigrationProgressConstants.MigrationSteps.t_message)) {
            resumeWhereAddition = "where Email.node_id > {}".replaceFirst(INSERTER, range);
        } else if (newTableName.equals(MigrationProgressConstants.MigrationSteps.t_message_attachments)) {
            resumeWhereAddition = "where email_id > {}".replaceFirst(INSERTER, range);
        } else if (newTableName.equals(MigrationProgressConstants.MigrationSteps.t_message_properties)) {
            resumeWhereAddition = "where email_id > {}".replaceFirst(INSERTER, range);
        } else if (newTableName.equals(MigrationProgressConstants.MigrationSteps.t_message_recipients)) {
            resumeWhereAddition = "t_recipients.email_id > {} and".replaceFirst(INSERTER, range);
        } else if (newTableName.equals(MigrationProgressConstants.MigrationSteps.t_message_properties_sender_uuid)) {
            resumeWhereAddition = "email_id > {} and".replaceFirst(INSERTER, range);
        } else if (newTableName.equals(MigrationProgressConstants.MigrationSteps.t_dsref)) {
            resumeWhereAddition = "where doc_id > {}".replaceFirst(INSERTER, range);
        }
        stableSelect = stableSelect.replaceFirst(INSERTER, resumeWhereAddition);
        log.info("Final select statement for old data: " + stableSelect);
        return stableSelect;
    }

	/**
	 * One shared XStream for the resume file; unknown elements are skipped instead of failing the
	 * read.
	 */
	private static final XStream xs = new XStream(new JDomDriver());
	static {
		xs.ignoreUnknownElements();
		xs.allowTypes(new Class[] { MigrationResumeDetails.class }); // XStream 1.4.18+ refuses types not allowed
		xs.alias("MigrationResumeDetails", MigrationResumeDetails.class);
		xs.alias("MigrationSteps", MigrationProgressConstants.MigrationSteps.class);
	}

	/**
	 * Marks a resume as required once the step lies past drop, then overwrites the whole file with
	 * the current details. Write errors are only logged.
	 */
	private void writeOutResumeDetails() {
		if (persistResumeDetails.getResumeTableName().ordinal() > MigrationProgressConstants.MigrationSteps.drop.ordinal())
			persistResumeDetails.setResumeRequired(true);
		OutputStream os = null;
		try {
			os = new FileOutputStream(getResumeFileName());
			xs.toXML(persistResumeDetails, os);
		} catch (IOException ex) {
			log.error("Could not write out resume details", ex);
		} finally {
			StreamUtils.close(os);
		}
	}

	/**
	 * Only a non-empty file is parsed; getResumeFileName creates an empty file when none exists,
	 * so a first run keeps the default details. A parse failure is logged and the defaults stay in
	 * use.
	 */
	private void readInResumeDetails() {
		InputStream input = null;
		String q = null;
		try {
			File f = new File(getResumeFileName());
			if (f.exists() && f.length() > 0) {
				input = new FileInputStream(f);
				q = StreamUtils.readCompleteInputStream(input, "UTF-8");
				log.info("Resume details: " + q);
				persistResumeDetails = (MigrationResumeDetails) xs.fromXML(q);
			}
			// else persist object already created, resume not detected yet

		} catch (FileNotFoundException ex) {
			log.info("No resume required, moving forward with normal migration");
		} catch (Exception ex) {
			if(ex instanceof InterruptedException) {
				setCanceled(true);
				Thread.currentThread().interrupt();
			}
			log.error("Error reading resume details: ", ex);
		} finally {
			StreamUtils.close(input);
		}

	}

    private boolean justOnce = false;
    /**
     * Builds the path in the migration directory and creates the file if it is missing; the path
     * is logged only on the first call.
     */
    private String getResumeFileName() throws IOException {
		String path = migrationParameters.getDirectory();
		File f = new File(path, RESUMEFILENAME);
        if (!justOnce) {
            log.info("Resume file name: " + f);
            justOnce = true;
        }
        if (!f.exists()) {
            f.createNewFile();
        }
        return f.getAbsolutePath();
    }

	private void updateUIStatus(MigrationProgressConstants.MigrationSteps table) {
    }

	/**
	 * Pages through recipient_id ranges of RangeCursor.blockSize from the step's minimum ID until
	 * a range's upper bound exceeds the maximum. With block size B and minimum 1, it reads [1,
	 * 1+B), [1+B, 1+2B) and so on. Each query returns at most 10000 rows; a later row with the
	 * same lower-cased mail replaces an earlier one. The session is cleared after each non-empty
	 * page.
	 */
	private void populateDeprecatedUUIDMap(String oldTableCount) {
		log.info("Retrieving deprecated uuids, oldTableCount query:" + oldTableCount);
        long[] minMaxId = determineMinMax(inputSession, MigrationProgressConstants.MigrationSteps.t_message_recipients, oldTableCount);

        int page = 0;
        long count = 0;
        long rid = minMaxId[0];
        log.info(MigrationProgressConstants.MigrationSteps.t_message_recipients + " - Min/Max: " + minMaxId[0] + "/" + minMaxId[1]);
        while (true) {
            log.info("Retrieve uuid page #" + page);
            List<Object[]> list = null;
            long upperBound = rid + RangeCursor.blockSize;
            String r = "recipient_id >= " + rid + " and recipient_id<" + upperBound + " and ";
            String query = "Select recipient_id,recipientMail, recipientDisplay from t_recipients where {} f_type between 100 and 102 order by recipient_id asc".replaceFirst(INSERTER, r);
            log.info("Query=" + query);
            list = inputSession.createSQLQuery(query)
                    .setCacheMode(CacheMode.IGNORE)
                    .setReadOnly(true)
                    .setMaxResults(10000)
                    .list();
            if (!list.isEmpty()) {
                for (Object[] deprecatedUUID : list) {
                    deprecatedUUIDS.put(((String) deprecatedUUID[1]).toLowerCase(), (String) deprecatedUUID[2]);
                }
                page++;
                count += list.size();
                list = null;
                inputSession.clear();
            }
            if (upperBound > minMaxId[1]) {
                break;
            } else {
                rid = upperBound;
            }
        }
        log.info("Finished retrieving deprecated uuids - total=" + count);
    }

	/**
	 * Binds one t_message row per Email row. Select columns are 0 node_id, 1 parent_id, 2 uuid, 3
	 * deleted, 4 f_read, 5 indexed, 6 msgid, 7 subject, 8 subtype, 9 boxType, 10 senderDisplay, 11
	 * sender, 12 created, 13 delivered, 14 f_beg, 15 f_done, 16 attachmentCount, 17 stored, 18
	 * expire. Parameters follow the INSERT column list in executeJDBCBatch. Rows with a null ID
	 * are skipped. Returns whether anything was added.
	 */
	private boolean createInsertMessageStatement(PreparedStatement statement, List<Object[]> oldEmails) throws SQLException {
		boolean addedOne = false;

        for (Object[] oldEmail : oldEmails) {// Populate a partial message
            if (oldEmail[0] == null) {
                continue; // Prevent a null from being put through
            }

            statement.setLong(1, trackPrimaryID(oldEmail[0]));
            lastMessageInserted =  lastItemAdded;
            long parentId = getLongFromObject(oldEmail[1]);
            // A parent recorded as a folder during the t_folder step goes to folder_id; any other
            // parent is taken as a message and goes to parent_id. The folder IDs live in the
            // resume details, so this still works after a resume.
            if (persistResumeDetails.containsFolderId(parentId)) {
                statement.setLong(2, parentId); // Parent is folder
                statement.setNull(3, Types.BIGINT);
            } else {
            statement.setNull(2, Types.BIGINT); // Parent Node is Email
                statement.setLong(3, parentId); // Parent Node is Email
            }

            statement.setLong(4, getUUIDMapping((String) oldEmail[2]).getUuidMappingID()); // UUID

            // The Message object is used only to derive f_state from the flags set below: deleted,
            // update, litigation hold (taken from Node.deleted), read and attachment count.
            Message message = new Message();
            short indexed = getShortFromObject(oldEmail[5]);
            // An indexed value of -256 is written as f_indexed 1 and marks the message deleted;
            // any other non-zero value is written as is and marks it as an update.
            if (indexed == -256) {
                statement.setShort(6, (short) 1);
                message.setDeleted(true);
            } else {
                statement.setShort(6, indexed);
                if (indexed != 0) {
                    message.setUpdate(true);
                }
            }

            message.setLitigationHold(getBooleanFromObject(oldEmail[3]));
            message.setRead(getBooleanFromObject(oldEmail[4]));
            message.setAttachmentCount(getShortFromObject(oldEmail[16]));

            statement.setShort(5, message.getState()); // State

            String msgID = (String) oldEmail[6];
            // The natural-ID hash column is written as 0 for every row.
            long msgIDH = 0l;

            statement.setString(7, msgID);
            statement.setLong(8, msgIDH);
            statement.setString(9, (String) oldEmail[7]);

            int subType = getIntegerFromObject(oldEmail[8]);
            statement.setInt(10, subType);
            statement.setShort(11, getShortFromObject(oldEmail[9]));
            statement.setString(12, (String) oldEmail[10]);
            statement.setString(13, (String) oldEmail[11]);
            long created = getLongFromObject(oldEmail[12]);
            statement.setLong(14, created);

            long delivered = getLongFromObject(oldEmail[13]);
            statement.setLong(15, delivered);

            long begin = getLongFromObject(oldEmail[14]);
            statement.setLong(16, begin);
            statement.setLong(17, getLongFromObject(oldEmail[15]));
            statement.setLong(18, getLongFromObject(oldEmail[17]));
            statement.setLong(19, getLongFromObject(oldEmail[18]));
            // f_relevantDate
            if (subType > 1 && subType < 6) {
                // Outgoing message
                statement.setLong(20, getRelevantDate(begin, created));
            } else {
                //Incoming message
                statement.setLong(20, getRelevantDate(delivered, created));
            }

           	statement.setLong(21, 0); // msgversion
            statement.addBatch();
            addedOne = true;
        }
		return addedOne;
	}

    /**
     * Returns best unless it is 0, e.g. (0, 12345) gives 12345 and (678, 12345) gives 678.
     */
    public static long getRelevantDate(long best, long def) {
        return best == 0 ? def : best;
    }

    /**
     * Select columns are doc_id, hash, tagID, storeType, serverID, compressionMethod,
     * encryptionMethod, hashMethod, date. serverID (column 4) is not copied: parameter 5 is 0, and
     * f_state and f_referenceCount are also written as 0.
     */
    private boolean createInsertDocumentStatement(PreparedStatement statement, List<Object[]> oldDocuments) throws SQLException {
		boolean addedOne = false;
		for (Object[] oldDocument : oldDocuments) {
			if (oldDocument[0] == null) {
				continue;
			}
			statement.setLong(1, trackPrimaryID(oldDocument[0]));
            statement.setString(2, (String) oldDocument[1]);
            statement.setString(3, (String) oldDocument[2]);

            statement.setInt(4, getIntegerFromObject(oldDocument[3]));
			statement.setShort(5, (short) 0);
			statement.setShort(6, getShortFromObject(oldDocument[5]));
			statement.setShort(7, getShortFromObject(oldDocument[6]));
			statement.setShort(8, getShortFromObject(oldDocument[7]));
			statement.setLong(9, getLongFromObject(oldDocument[8]));
			statement.setByte(10, (byte)  0);
            statement.setLong(11, 0); // f_referenceCount
            statement.addBatch();
			addedOne = true;
		}
		return addedOne;

	}

	/**
	 * Each folder ID is recorded in the resume details before binding so
	 * createInsertMessageStatement can later tell folder parents from message parents. A null
	 * parent becomes SQL NULL.
	 */
	private boolean createInsertFolderStatement(PreparedStatement statement, List<Object[]> oldFolders) throws SQLException {
		boolean addedOne = false;
		for (Object[] oldFolder : oldFolders) {
			if (oldFolder[0] == null) {
				continue;
			}
            persistResumeDetails.addFolderId(trackPrimaryID(oldFolder[0]));
			statement.setLong(1, getLongFromObject(oldFolder[0]));
			if (oldFolder[1] != null) {
				statement.setLong(2, (getLongFromObject(oldFolder[1]))); // Parent ID
			} else {
				statement.setNull(2, Types.BIGINT); // Parent ID
			}
			UUIDMapping mapping = getUUIDMapping((String) oldFolder[2]);
			statement.setLong(3, mapping.getUuidMappingID()); // UUID
			statement.setString(4, (String) oldFolder[3]); // Name
			statement.setInt(5, getIntegerFromObject(oldFolder[4])); // Subtype
			statement.addBatch();
			addedOne = true;
		}
		return addedOne;
	}

	/**
	 * Accepts BigInteger, Integer, BigDecimal and Long; null or any other type yields -1.
	 */
	private long getLongFromObject(Object object)
	{
		if(object instanceof BigInteger)
		{
			return (((BigInteger)object).longValue());
		}
		else if(object instanceof Integer)
		{
			return (((Integer)object).intValue());
		}
        else if(object instanceof BigDecimal)
        {
            return (((BigDecimal)object).longValue());
        }
        else if(object instanceof Long)
        {
            return (((Long)object));
        }
        else {
            return -1;
        }
	}

	/**
	 * Accepts BigInteger, Integer and BigDecimal, narrowing to int; null or any other type,
	 * including Long, yields -1.
	 */
	private int getIntegerFromObject(Object object)
	{
		if(object instanceof BigInteger)
		{
			return (((BigInteger)object).intValue());
		}
		else if(object instanceof Integer)
		{
			return ((Integer)object);
		}
        else if(object instanceof BigDecimal)
        {
            return (((BigDecimal)object).intValue());
        }
		return -1;
	}

    /**
     * Oracle returns numbers as BigDecimal, other drivers are expected to return Short. A null
     * makes the unboxing or shortValue call throw NullPointerException, which yields 0; a value of
     * any other type throws ClassCastException to the caller.
     */
    private short getShortFromObject(Object object)
    {
        try{
            if(isOracle()) {
                return ((BigDecimal)object).shortValue();
            }
            return ((Short)object);
        }catch (NullPointerException e) {
            return 0;
        }
    }

    /**
     * On Oracle a BigDecimal equal to 1 means true and anything else false; elsewhere a Boolean is
     * expected. Null yields false by way of the caught NullPointerException.
     */
    private boolean getBooleanFromObject(Object object)
    {
        try{
            if(isOracle()) {
                short result = ((BigDecimal)object).shortValue();
                if (result == 1) return true;

                return false;
            }
            return ((Boolean)object);
        }catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Select columns are document_id, email_id, name, contentID, majorContentType,
     * minorContentType, f_size. The email_id is tracked, so resume for this step is by message ID.
     * Rows without a document_id are skipped, and charset, personal and date are written as 0,
     * false and 0.
     */
    private boolean createInsertMessageAttachmentStatement(PreparedStatement statement, List<Object[]> oldAttachments) throws SQLException {
		boolean addedOne = false;

		for (Object[] oldAttachment : oldAttachments) {
			if (oldAttachment[0] == null) {
				continue;
			}
            statement.setLong(1, getLongFromObject(oldAttachment[0]));
            statement.setLong(2, trackPrimaryID(oldAttachment[1]));
            statement.setString(3, (String) oldAttachment[2]);
            statement.setString(4, (String) oldAttachment[3]);
            statement.setString(5, (String) oldAttachment[4]);
            statement.setString(6, (String) oldAttachment[5]);
            statement.setLong(7, getLongFromObject(oldAttachment[6]));
            statement.setInt(8, 0);
            statement.setBoolean(9, false);
            statement.setLong(10, 0); // f_date
            statement.addBatch();
			addedOne = true;
		}
		return addedOne;
	}

	/**
	 * Select columns are id, email_id, name, value, f_type, f_order. Names of 64 or more
	 * characters are dropped. Values for all kept rows are resolved in one NameValuePropertyCache
	 * call, while names are fetched row by row. When no kept row remains, the method returns false
	 * before binding. Parameter 2 is value_id and 3 is name_id, matching the INSERT column order.
	 */
	private boolean createInsertMessagePropertyStatement(PreparedStatement statement, List<Object[]> oldMessageProperties) throws SQLException {
		Set<String> valueStrings = new HashSet<String>();
		for (Object[] oldProperty : oldMessageProperties) {
            if (((String)oldProperty[2]).length() < 64) {
                valueStrings.add((String) oldProperty[3]);
            }
		}

        if (valueStrings.isEmpty()) {
            return false;
        }

        Map<String, Value> values = NameValuePropertyCache.getMapOfValues(valueStrings, false, outputSession);
		boolean addedOne = false;

		for (Object[] oldProperty : oldMessageProperties) {

			if (oldProperty[0] == null || oldProperty[1] == null || ((String)oldProperty[2]).length() >= 64) {
				continue;
			}

            trackPrimaryID(oldProperty[1]);

            statement.setLong(1, getLongFromObject(oldProperty[1])); // Message ID
            statement.setLong(3, NameValuePropertyCache.getName((String) oldProperty[2], false, outputSession).getNameID());
            statement.setLong(2, values.get(oldProperty[3]).getValueID());
            statement.setInt(4, getIntegerFromObject(oldProperty[4]));
            statement.setInt(5, getIntegerFromObject(oldProperty[5]));
            statement.addBatch();
			addedOne = true;
		}
		return addedOne;
	}

    /**
     * Select columns are email_id, recipientDisplay, f_type, recipient_id. The display string
     * becomes the value of a "senderUUID" name; here parameter 2 is name_id and 3 value_id,
     * matching this INSERT's column order. Rows with a null message or recipient ID are logged and
     * skipped.
     */
    private boolean createInsertSenderUUIDStatement(PreparedStatement statement, List<Object[]> oldSenderUUIDs) throws SQLException {
		boolean addedOne = false;
        Set<String> valueStrings = new HashSet<String>();
        for (Object[] oldProperty : oldSenderUUIDs) {
            valueStrings.add((String) oldProperty[1]);
        }

        Map<String, Value> values = NameValuePropertyCache.getMapOfValues(valueStrings, false, outputSession);

		for (Object[] oldSenderUUID : oldSenderUUIDs) {

			if (oldSenderUUID[0] != null && oldSenderUUID[3] != null) {
                statement.setLong(1, getLongFromObject(oldSenderUUID[0])); // Message ID
                statement.setLong(2, NameValuePropertyCache.getName("senderUUID", false, outputSession).getNameID());
                statement.setLong(3, values.get(oldSenderUUID[1]).getValueID());
                statement.setInt(4, getIntegerFromObject(oldSenderUUID[2]));
                statement.setInt(5, 0);
                trackPrimaryID(oldSenderUUID[0]);
                statement.addBatch();
                addedOne = true;
            } else {
                log.info("Skip email_id=null in t_recipients");
            }
		}
		return addedOne;
	}

	/**
	 * Select columns are hash, tagID, date, largest attachment size, doc_id. The date is
	 * multiplied by 1000, e.g. 1500 becomes 1500000. Rows with a null size or null doc_id are not
	 * added to the batch; values already set for such a row are overwritten by the next row.
	 */
	private boolean createInsertDataStoreStatement(PreparedStatement statement, List<Object[]> oldDocuments) throws SQLException {
		boolean addedOne = false;

		for (Object[] oldDocument : oldDocuments) {
			statement.setString(1, (String) oldDocument[0]); //hash
			statement.setString(2, (String) oldDocument[1]); // tag
			statement.setLong(3, (getLongFromObject(oldDocument[2]) * 1000)); // date - could be 0!

            if (oldDocument[3] == null) {
                continue;
            }
            statement.setLong(4, getLongFromObject(oldDocument[3])); // size is archive size but value given is estimated file size
            statement.setLong(5, System.currentTimeMillis()); // time now
            statement.setInt(6, 0); // USAGE_READ_WRITE = 0;
            statement.setLong(7, this.dataStoreContainerID); // dataStoreContainerID

            if (oldDocument[4] == null) {
                continue;
            }
            trackPrimaryID(oldDocument[4]);
            addedOne = true;
			statement.addBatch();
		}

		return addedOne;

	}

	/**
	 * Reads the large blob container ID from the in-process data-store configuration, and only
	 * when data-store conversion is on.
	 */
	private long getDataStoreContainerID() {
		long temp = 0;
		if (convertDataStore) {
            DataStoreConfiguration config = (DataStoreConfiguration) InProcessDataConfigurationFactory.getInstanceAndSwitchIfNeeded(false, false);
            temp = config.getLargeBlobContainer().getId();
		}

		return temp;
	}

	/**
	 * Builds a Recipient per row, resolves the whole set to stored recipients in one
	 * RecipientPropertyCache call, then rebuilds each row's Recipient to look up its key. Rows
	 * with a null email_id still take part in the lookup but are not inserted. Parameters are
	 * message ID, recipient ID and f_type from column 4.
	 */
	private boolean createInsertMessageRecipientStatement(PreparedStatement statement, List<Object[]> messageRecipients) throws SQLException {
		Set<Recipient> recipients = new HashSet<Recipient>();

		for (Object[] newMessageRecipient : messageRecipients) {
			recipients.add(createRecipientFromObjectArray(newMessageRecipient));
		}

		Map<String, Recipient> cachedRecipients = RecipientPropertyCache.getMapOfValues(recipients, false, outputSession);
		boolean addedOne = false;
		for (Object[]newMessageRecipient : messageRecipients) {
			if (newMessageRecipient[0] == null) { // This should not be happening but if it does no point putting them in
				log.info("Skipping unlinked recipient");
				continue;
			}
			statement.setLong(1, getLongFromObject(newMessageRecipient[0]));
            trackPrimaryID(newMessageRecipient[0]);
            Recipient cachedRecipient = cachedRecipients.get(RecipientPropertyCache.getKey(createRecipientFromObjectArray(newMessageRecipient)));
			statement.setLong(2, cachedRecipient.getRecipientID());
			statement.setInt(3, getIntegerFromObject(newMessageRecipient[4]));
			statement.addBatch();
			addedOne = true;
		}
		return addedOne;
	}

    /**
     * Every binder passes its ordering ID here so executeJDBCBatch can store the last one as the
     * table's resume point.
     */
    private long trackPrimaryID(Object primaryID) {
        long id = getLongFromObject(primaryID);
        lastItemAdded = id;
        return id;
    }

    /**
     * Mail is lower-cased both here and in deprecatedUUIDS, so lookups match regardless of case. A
     * t_recp_properties value (column 3) is used as the UUID. Without one, the display string from
     * the matching 100 to 102 row is used; failing that, the single-space mapping.
     */
    private Recipient createRecipientFromObjectArray(Object[] mergedRecipient) {
		Recipient placeHolderRecipient = new Recipient();
		placeHolderRecipient.setRecipientMail(((String) mergedRecipient[1]).toLowerCase());
		placeHolderRecipient.setRecipientDisplay(((String) mergedRecipient[2]));

		if (mergedRecipient[3] != null) {
			placeHolderRecipient.setUUIDMapping(getUUIDMapping((String) mergedRecipient[3]));
		} else {
			// We need to find out which uuid the deprecated recipient is linked to
			String uuid = deprecatedUUIDS.get(placeHolderRecipient.getRecipientMail());
			if (uuid != null) {// If we can't find it then it is missing in Node table.
				placeHolderRecipient.setUUIDMapping(getUUIDMapping(uuid));
			} else {
				placeHolderRecipient.setUUIDMapping(getUUIDMapping(" "));
			}
		}
		return placeHolderRecipient;
	}

	/**
	 * Failure from the most recent batch; reset at the start of every batch and rethrown by
	 * convertOldTableToNewWithRawJDBC.
	 */
	private volatile Exception jdbc = null;
	/**
	 * Upper ID bounds fixed once per pass by determineMinMax; -1 means not yet set.
	 */
	private long maxEmailId = -1;
	private long maxDocId = -1;

    /**
     * Runs on the output session's JDBC connection and picks the INSERT for the step and database.
     * It fills the statement through the matching binder and executes the batch only when the
     * binder added a row. Only after that success is lastItemAdded stored as the table's max
     * processed ID. Errors do not propagate; they set errorOccurred and jdbc.
     */
    private void executeJDBCBatch(final List<Object[]> rows,
			final MigrationProgressConstants.MigrationSteps table) {
		jdbc = null;

		outputSession.doWork(new Work() {

			public void execute(Connection connection) throws SQLException {
				if (table != null) {
					String prefix = "";

					// SET IDENTITY_INSERT lets SQL Server accept explicit values in an identity
					// column. The prefix is concatenated only into the document, folder, message
					// and plain-database property statements.
					if (isSQLServer && (table.ordinal() <= MigrationProgressConstants.MigrationSteps.t_message_attachments.ordinal()))
						prefix = "SET IDENTITY_INSERT " + table + " ON;";

					PreparedStatement preparedStatement = null;
					boolean good = true;
					try {
						if (table.equals(MigrationProgressConstants.MigrationSteps.t_document)) {

							if (DatabaseMigration.this.isOracle()) {
								preparedStatement = connection.prepareStatement(prefix + "INSERT INTO t_document (document_id, hash, tagID, storeType, serverID, compressionMethod, encryptionMethod, hashMethod, f_date, f_state, f_referenceCount) VALUES ("
                                        + "?,?,?,?,?,?,?,?,?,?,?" +  ")");
                            } else {
								preparedStatement = connection.prepareStatement(prefix + "INSERT INTO t_document (document_id, hash, tagID, storeType, serverID, compressionMethod, encryptionMethod, hashMethod, date, f_state, f_referenceCount) VALUES ("
                                        + "?,?,?,?,?,?,?,?,?,?,?" + ")");
                            }
                            good = createInsertDocumentStatement(preparedStatement, rows);
						} else if (table.equals(MigrationProgressConstants.MigrationSteps.t_folder)) {

							preparedStatement = connection.prepareStatement(prefix + "INSERT INTO t_folder (folder_id, parent_id, uuid_mapping_id, f_name, f_subtype) VALUES (" + "?,?,?,?,?" + ")");
							good = createInsertFolderStatement(preparedStatement, rows);
						} else if (table.equals(MigrationProgressConstants.MigrationSteps.t_message)) {

                            preparedStatement = connection.prepareStatement(prefix + "INSERT INTO t_message (message_id, folder_id, parent_id, "
                                    + "uuid_mapping_id, f_state, f_indexed, message_natural_id,"
                                    + "message_natural_idH, f_subject, f_subtype, "
                                    + "f_boxType, f_senderDisplay, f_sender, f_created, "
                                    + "f_delivered, f_beg, f_done,"
                                    + " f_stored, f_expire, f_relevantDate,msgversion) VALUES ("
                                    + "?," + "?," + "?," + "?," + "?," + "?," +
                                    "?," + "?," + "?," + "?," +
                                    "?," + "?," + "?," + "?," +
                                    "?," + "?," + "?," +
                                    "?," + "?,?,?" + ")");

							good = createInsertMessageStatement(preparedStatement, rows);
						} else if (table.equals(MigrationProgressConstants.MigrationSteps.t_message_attachments)) {

							// PostgreSQL and Oracle take the surrogate key from
							// hibernate_sequence; other databases omit the key column and leave it
							// to the column's default.
							if (isPostgreSQL) {
                                preparedStatement = connection.prepareStatement("INSERT INTO t_message_attachments (message_attachment_id, document_id, message_id, "
                                        + "f_name, contentID, majorContentType, minorContentType,"
                                        + " f_size,f_charset,f_personal,f_date) VALUES ("
                                        + "nextval('hibernate_sequence'),?,?,?,?,?,?,?,?,?,?)");
                            } else if (isOracle()) {
                                preparedStatement = connection.prepareStatement("INSERT INTO t_message_attachments (message_attachment_id, document_id, message_id, "
                                        + "f_name, contentID, majorContentType, minorContentType,"
                                        + " f_size,f_charset,f_personal,f_date) VALUES ("
                                        + "HIBERNATE_SEQUENCE.NEXTVAL,?,?,?,?,?,?,?,?,?,?)");
                            } else {
                                preparedStatement = connection.prepareStatement("INSERT INTO t_message_attachments (document_id, message_id, "
                                        + "f_name, contentID, majorContentType, minorContentType,"
                                        + " f_size,f_charset,f_personal,f_date) VALUES ("
                                        + "?,?,?,?,?,?,?,?,?,?)");
                            }

							good = createInsertMessageAttachmentStatement(preparedStatement, rows);
						} else if (table.equals(MigrationProgressConstants.MigrationSteps.t_message_properties)) {
							if (isPostgreSQL) {
                                preparedStatement = connection.prepareStatement("INSERT INTO t_message_properties (message_property_id, message_id, value_id, name_id, f_type, f_order  ) VALUES ("+
                                        "nextval('hibernate_sequence'),?,?,?,?,?)");
                            } else if (isOracle()) {
                                preparedStatement = connection.prepareStatement("INSERT INTO t_message_properties (message_property_id, message_id, value_id, name_id, f_type, f_order  ) VALUES (" +
                                        "HIBERNATE_SEQUENCE.NEXTVAL,?,?,?,?,?)");
                            } else {
                                preparedStatement = connection.prepareStatement(prefix + "INSERT INTO t_message_properties (message_id, value_id, name_id, f_type, f_order  ) VALUES (" +
                                        "?,?,?,?,?)");
                            }

                            good = createInsertMessagePropertyStatement(preparedStatement, rows);
						} else if (table.equals(MigrationProgressConstants.MigrationSteps.t_message_recipients)) {
							if (isPostgreSQL) {
                                preparedStatement = connection.prepareStatement("INSERT INTO t_message_recipients (message_recipient_id, message_id, recipient_id, f_type"
                                        + ")" + " VALUES (" + "nextval('hibernate_sequence')," + "?,"
                                        + "?," + "?"
                                        + ")");
                            } else if (isOracle()) {
                                preparedStatement = connection.prepareStatement("INSERT INTO t_message_recipients (message_recipient_id, message_id, recipient_id, f_type"
                                        + ")" + " VALUES (" + "HIBERNATE_SEQUENCE.NEXTVAL,"
                                        + "?," + "?," + "?" +  ")");
                            } else {
                                preparedStatement = connection.prepareStatement("INSERT INTO t_message_recipients (message_id, recipient_id, f_type"
                                        + ")"
                                        + " VALUES (?,?,?"
                                        + ")");
                            }

                            good = createInsertMessageRecipientStatement(preparedStatement, rows);
						} else if (table.equals(MigrationProgressConstants.MigrationSteps.t_message_properties_sender_uuid)) {
							if (isPostgreSQL) {
                                preparedStatement = connection.prepareStatement("INSERT INTO t_message_properties (message_property_id, message_id, name_id, value_id, f_type, f_order  ) VALUES (" +
                                        "nextval('hibernate_sequence'),?,?,?,?,?)");
                            } else if (isOracle()) {
                                preparedStatement = connection.prepareStatement("INSERT INTO t_message_properties (message_property_id, message_id, name_id, value_id, f_type, f_order  ) VALUES (" +
                                        "HIBERNATE_SEQUENCE.NEXTVAL,?,?,?,?,?)");
                            } else {
                                preparedStatement = connection.prepareStatement("INSERT INTO t_message_properties (message_id, name_id, value_id, f_type, f_order  ) VALUES (" +
                                        "?,?,?,?,?)");
                            }

                            good = createInsertSenderUUIDStatement(preparedStatement, rows);
						} else if (table.equals(MigrationProgressConstants.MigrationSteps.t_dsref)) {
							if (isPostgreSQL) {
                                preparedStatement = connection.prepareStatement("INSERT INTO t_dsref (f_hash, f_ext, f_date, f_size, f_usage, f_state, entity_id, ds_reference_id) VALUES ("
                                        + "?,?,?,?,?,?,?,nextval('hibernate_sequence'))");
                            } else if (isOracle()) {
                                preparedStatement = connection.prepareStatement("INSERT INTO t_dsref (f_hash, f_ext, f_date, f_size, f_usage, f_state, entity_id, ds_reference_id) VALUES ("
                                        + "?,?,?,?,?,?,?,HIBERNATE_SEQUENCE.NEXTVAL)");
                            } else {
                                preparedStatement = connection.prepareStatement("INSERT INTO t_dsref (f_hash, f_ext, f_date, f_size, f_usage, f_state, entity_id) VALUES ("
                                        + "?,?,?,?,?,?,?)");
                            }

                            good = createInsertDataStoreStatement(preparedStatement, rows);
						} else {
							log.error("Unknown table conversion");
						}

						// An unknown step leaves no statement; this exception is caught below and
						// reported like any batch failure.
						if (preparedStatement == null) {
							throw new NullPointerException("PS is null");
						}

						if (good) {
							preparedStatement.executeBatch();
                            persistResumeDetails.setMaxProcessedID(table, lastItemAdded);
						}
					} catch (Exception e) {
						if (e instanceof InterruptedException) {
							setCanceled(true);
							Thread.currentThread().interrupt();
						}
						log.error("Error occurred on JDBC prepared statement", e);
						bridge.error(e);
						errorOccurred = true;
						lastError = e;
						jdbc = e;
					} finally {
						if (preparedStatement != null)
							preparedStatement.close();
					}

				}
			}
		});

		updateUIStatus(table);
	}

	// Runs the given index/trigger commands one by one and counts them in itemsConverted
	private void executeJDBCCommands(final List<DBCommand> commands, final MigrationProgressConstants.MigrationSteps table, final boolean ignoreUI, final boolean recipientIndex) {
		refreshHibernateSession();
		itemsToConvert = 0;
		itemsConverted = 0;

		persistResumeDetails.setResumeTableName(table);

		outputSession.doWork(new Work() {
			public void execute(Connection connection) throws SQLException {
				if (table != null && !commands.isEmpty()) {
					Statement statement = connection.createStatement();

					DBCommand currentCommand = null;
					try {
						itemsToConvert = commands.size();
						for (DBCommand sqlCommand : commands) {
                            currentCommand = sqlCommand;

							// When recipientIndex is false, the recipient mail/UUID index is
							// counted as done without running, since prepareDatabaseForMigration
							// already created it.
							if(sqlCommand.getCommand().contains(" idx_rMail_uuid_r ON t_recipient") && !recipientIndex) {
								itemsConverted++;
								continue;
							}

							log.info(sqlCommand); // Just a log output of the command to be run
							statement.execute(sqlCommand.getCommand());

							// Until we can make it track command by command UI can only be updated once the inner commands are done.
							itemsConverted++;
							if(!ignoreUI) updateUIStatus(table);
						}
					} catch (Exception ex) {
					    if (currentCommand != null && "CREATE INDEX i_n_recip_p ON t_recp_properties(recip_id)".equals(currentCommand.getCommand())) {
					        log.warn("Error while running index/trigger commands", ex);
                        } else {
					        log.error("Error while running index/trigger commands: ", ex);
                            bridge.error(ex);
                            errorOccurred = true;
                            lastError = ex;


                            writeOutResumeDetails();
                        }
					} finally {
                        if (connection != null) {
                            connection.commit();
                        }
                        if (statement != null) {
							statement.close();
						}
					}
				}
			}
		});

		if(!ignoreUI) updateUIStatus(table);
	}

	/**
	 * Exact, case-sensitive comparison with the message database's driver class.
	 */
	private boolean checkForDBServer(String serverType) {
		String dbDriver = migrationParameters.getMessageDB().getDriverClass();

        if (serverType.equals(dbDriver)) {
			return true;
		}

		return false;
	}

	/**
	 * Data-store references are converted only when the storage type is exactly "standard".
	 */
	private boolean checkForDataStoreConverstion() {

		if (storageType.equals("standard")) {
			return true;
		}
		return false;
	}

	/**
	 * Both callers pass forceUpdate true, so the buffer is written whenever this runs. Each batch
	 * is committed and a new transaction begun, making every batch its own transaction, and the
	 * buffered count moves into itemsConverted.
	 */
	private void checkForBatchUpdates(MigrationProgressConstants.MigrationSteps tableName, boolean forceUpdate) {
		if (forceUpdate || sqlInsertObjects.size() >= BATCHSIZE) {
			log.info("Batch inserting " + sqlInsertObjects.size() + " "
					+ tableName + " records to db");

			executeJDBCBatch(sqlInsertObjects, tableName);
			log.trace("committing session...");
            outputSession.getTransaction().commit();
			outputSession.beginTransaction();

			log.info("Batch update complete");
			sqlInsertObjects.clear();
            itemsConverted += rawObjectWrites;
            rawObjectWrites = 0;
        }
	}

    /**
     * Synchronized so a bridge set from another thread is seen by the migration thread.
     */
    public synchronized IMigrationBridge getBridge() {
        return bridge;
    }

    public synchronized void setBridge(IMigrationBridge bridge) {
        this.bridge = bridge;
    }

    public boolean isMySQL() {
        return isMySQL;
    }

    public boolean isOracle() {
        return isOracle;
    }

    public long getMaxEmailIdToMigrationInPass() {
        return maxEmailId;
    }

    public void setMaxEmailIdToMigrationInPass(long id) {
        this.maxEmailId = id;
    }

    public long getMaxDocIdToMigrationInPass() {
        return maxDocId;
    }

    public void setMaxDocIdToMigrationInPass(long id) {
        this.maxDocId = id;
    }

    // min/max/maxDocId
    public long[] determineMinMax(Session s, MigrationProgressConstants.MigrationSteps newTableName, String oldTableCount) {
        if (newTableName.equals(MigrationProgressConstants.MigrationSteps.t_folder)) {
            // The result is discarded; the call only fixes the pass's maximum email ID before
            // folders are read.
            determineMinMax(s, MigrationProgressConstants.MigrationSteps.t_message, "Select count(node_id) from Email");
        }

        String idColumnameForMinMax = MigrationSQLConstants.oldIdColumns.get(MigrationSQLConstants.newTables.indexOf(newTableName.name()));
        String minMaxQuery = getMinMaxQuery(oldTableCount, idColumnameForMinMax);
        // Cuts the rewritten query at ", max" to get a max-only query; for "Select count(node_id)
        // from Email" the pair becomes "Select min(node_id), max(node_id) from Email" and " select
        // max(node_id) from Email".
        String maxQuery = " select " + minMaxQuery.substring(minMaxQuery.indexOf(", max") + 2);
        List<Object[]> retVal = s.createSQLQuery(minMaxQuery).list();
        List<Object> retVal2 = s.createSQLQuery(maxQuery).list();
        long minId;
        long maxId;

        if (retVal == null || retVal.size() <= 0 || retVal.get(0)[0] == null) {
            minId = 0;
            maxId = -1;
        } else {
            Object[] minMax = retVal.get(0);
            Object max = retVal2.get(0);
            minId = getLongFromObject(minMax[0]);
            maxId = getLongFromObject(max);
        }

        log.info("min, max: " + minId + "," + maxId + ", in step: " + newTableName);

        if (!newTableName.equals(MigrationProgressConstants.MigrationSteps.t_dsref)) {
            String newTableMax = null;
            if ("t_message_properties_sender_uuid".equals(newTableName.name())) {
                // Sender UUID rows share t_message_properties with ordinary properties, so their
                // resume point is the largest message ID among rows with f_type 200.
                newTableMax  = "select max(message_id) FROM t_message_properties where f_type=200";
            } else {
                String newIdColumnameForMinMax = MigrationSQLConstants.newIdColumns.get(MigrationSQLConstants.newTables.indexOf(newTableName.name()));
                newTableMax = "select max(" + newIdColumnameForMinMax + ") from " + newTableName.name();
            }
            List<Object> newMax = s.createSQLQuery(newTableMax).list();
            if (!(newMax == null || newMax.size() <= 0 || newMax.get(0) == null)) {
                Object max = newMax.get(0);
                long newMaxId = getLongFromObject(max);
                minId = newMaxId + 1;
                log.info("resuming on id: " + minId + ", in step: " + newTableName);
            }
        }

        // The first t_message lookup in a pass fixes the email bound; later calls in the same pass
        // keep it.
        if (getMaxEmailIdToMigrationInPass() == -1 && newTableName.equals(MigrationProgressConstants.MigrationSteps.t_message)) {
            setMaxEmailIdToMigrationInPass(maxId);
        }
        if (newTableName.equals(MigrationProgressConstants.MigrationSteps.t_document)) {
            setMaxDocIdToMigrationInPass(maxId);
        }

        if (newTableName.equals(MigrationProgressConstants.MigrationSteps.t_message) ||
                newTableName.ordinal() >= MigrationProgressConstants.MigrationSteps.t_message_attachments.ordinal()) {
            maxId = getMaxEmailIdToMigrationInPass();
            log.info("restricting to min, max: " + minId + "," + maxId + ", in step: " + newTableName);
        }

        return new long[]{minId, maxId, getMaxDocIdToMigrationInPass()};
    }


    /**
     * Replaces the first "count" with "min(COL), max", so "Select count(email_id) from attachment"
     * becomes "Select min(COL), max(email_id) from attachment"; the max keeps the count's column
     * and any where clause stays in place.
     */
    public String getMinMaxQuery(String oldTableCount, String idColumnName) {
        return oldTableCount.replaceFirst("count", "min(" + idColumnName + "), max");
    }
}
