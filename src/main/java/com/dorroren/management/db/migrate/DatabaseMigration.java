package com.dorroren.management.db.migrate;

import com.dorroren.caching.NameValuePropertyCache;
import com.dorroren.caching.RecipientPropertyCache;
import com.dorroren.caching.UUIDCache;
import com.dorroren.cfg.DBCommand;
import com.dorroren.cfg.DBSSQL;
import com.dorroren.cfg.dao.RetainMessageDataAccessException;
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
import com.dorroren.utils.JSPLogger;
import com.dorroren.utils.StringUtils;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.JDomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.CacheMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.jdbc.Work;

/**
 * A class that migrates the archive message store db from runtime version 1
 * storage to the runtime engine schema version 2
 * 
 */
public class DatabaseMigration
{

	// long max_packet
	private static final long MYSQL_MAX_PACKET = 0x1000000;

	/**
	 * Fragment that identifies the idx_rMail_uuid_r command. That command runs in the prepare step
	 * and is skipped in the index step.
	 */
	private static final String RECIPIENT_INDEX_CHECK = " idx_rMail_uuid_r ON t_recipient";

	private static final MNLogger log = MNLoggerImpl
			.getMNLogger(DatabaseMigration.class);

	// Number of rows collected before a batch insert
	private static final int BATCHSIZE = EngineGlobals.getMiscInt(
			"migration.batch.size", 100);

	// Number of items to process before doing basic db clean up on same
	// connection
	private static final int FLUSHSIZE = EngineGlobals.getMiscInt(
			"migration.flush.size", 5000);

	// Heavy debug logging
	private static final boolean DEBUG = EngineGlobals
			.getMisc("migration.debug");

	// Generic JDBC interface we push old data into
	private List<Object[]> sqlInsertObjects = new ArrayList<Object[]>(BATCHSIZE);

	// Number of objects outstanding to insert into the batch call
	private int rawObjectWrites = 0;

	// Assume no expected error
	private volatile boolean errorOccurred = false;

	// For a UI, want last error thrown for current step
	private volatile Throwable lastError = null;

	// Monitor for cancellation of AS service
	private volatile boolean canceled = false;

	// Name of resume details XML
	private static final String RESUMEFILENAME = "migrationResume.xml";

	// Was resume details found on start-up? (i.e. failed before)
	private MigrationResumeDetails loadedResumeDetails = new MigrationResumeDetails();

	// If this is a subsequent migration failure, where we should provide an
	// automatic resume step
	private MigrationResumeDetails persistResumeDetails = new MigrationResumeDetails();

	// last identifier we added
	private long lastItemAdded = 0;

	// Placeholder to insert resume details
	private static final String INSERTER = "\\{\\}";

	// Callbacks for progress and step control
	private IMigrationBridge bridge;

	// Session used to read the old tables
	private Session inputSession = null;

	// Session used to write the new tables
	private Session outputSession = null;

	// Is it a MSSQL backend?
	private final boolean isSQLServer = checkForDBServer("net.sourceforge.jtds.jdbc.Driver");

	// Is it a PostgreSQL backend?
	private final boolean isPostgreSQL = checkForDBServer("org.postgresql.Driver");

	// Is it an Oracle backend?
	private final boolean isOracle = checkForDBServer("oracle.jdbc.OracleDriver");

	// Is it a MySQL backend?
	private final boolean isMySQL = checkForDBServer("com.mysql.jdbc.Driver");

	// Should old datastore be converted over to the new schema?
	private final boolean convertDataStore = checkForDataStoreConverstion();

	// Set of all folder primary IDs. Needed to build up children
	private final Set<Long> folderIDs = new HashSet<Long>();

	// Old table folder count
	private static final String OLD_FOLDER_COUNT = "Select count(node_id) from Node where type =1";

	// Old table select
	private static final String OLD_FOLDER_SELECT = "Select node_id, parent_id, uuid, name, subtype from Node where {} type =1 order by node_id asc";

	// If resuming...
	private static final String OLD_FOLDER_RESUME = "node_id > {} and";

	// Destination table insert
	private static final String NEW_FOLDER_INSERT = "INSERT INTO t_folder (folder_id, parent_id, uuid_mapping_id, f_name, f_subtype) VALUES (?,?,?,?,?)";

	// Old table document count
	private static final String OLD_DOCUMENT_COUNT = "Select count(doc_id) from Document";

	// Old table select
	private static final String OLD_DOCUMENT_SELECT = "Select doc_id, hash, tagID, storeType, serverID, compressionMethod, encryptionMethod, hashMethod, date from Document {} order by doc_id asc";

	// Old table select
	private static final String OLD_DOCUMENT_SELECT_ORACLE = "Select doc_id, hash, tagID, storeType, serverID, compressionMethod, encryptionMethod, hashMethod, f_date from Document {} order by doc_id asc";

	// If resuming...
	private static final String OLD_DOCUMENT_RESUME = "where doc_id > {}";

	// Destination table insert
	private static final String NEW_DOCUMENT_INSERT = "INSERT INTO t_document (document_id, hash, tagID, storeType, serverID, compressionMethod, encryptionMethod, hashMethod, date, f_state, f_referenceCount) VALUES (?,?,?,?,?,?,?,?,?,?,?)";

	// Destination table insert
	private static final String NEW_DOCUMENT_INSERT_ORACLE = "INSERT INTO t_document (document_id, hash, tagID, storeType, serverID, compressionMethod, encryptionMethod, hashMethod, f_date, f_state, f_referenceCount) VALUES (?,?,?,?,?,?,?,?,?,?,?)";

	// Old table select
	private static final String OLD_DATASTORE_SELECT = "Select hash, tagID, date, (select max(f_size) from attachment where attachment.document_id = Document.doc_id), doc_id from Document {} order by doc_id asc";

	// Old table select
	private static final String OLD_DATASTORE_SELECT_ORACLE = "Select hash, tagID, f_date, (select max(f_size) from attachment where attachment.document_id = Document.doc_id),doc_id from Document {} order by doc_id asc";

	// If resuming...
	private static final String OLD_DATASTORE_RESUME = "where doc_id > {}";

	// Destination table insert
	private static final String NEW_DATASTORE_INSERT = "INSERT INTO t_dsref (f_hash, f_ext, f_date, f_size, f_usage, f_state, entity_id) VALUES (?,?,?,?,?,?,?)";

	// Destination table insert (oracle)
	private static final String NEW_DATATSTORE_INSERT_ORACLE = "INSERT INTO t_dsref (f_hash, f_ext, f_date, f_size, f_usage, f_state, entity_id, ds_reference_id) VALUES (?,?,?,?,?,?,?,HIBERNATE_SEQUENCE.NEXTVAL)";

	// Destination table insert (postgres)
	private static final String NEW_DATATSTORE_INSERT_PG = "INSERT INTO t_dsref (f_hash, f_ext, f_date, f_size, f_usage, f_state, entity_id, ds_reference_id) VALUES (?,?,?,?,?,?,?,nextval('hibernate_sequence'))";

	// Old table email count
	private static final String OLD_EMAIL_COUNT = "Select count(node_id) from Email";

	// Old table select
	private static final String OLD_EMAIL_SELECT = "Select Email.node_id, Node.parent_id, Node.uuid, Node.deleted, Email.f_read, Email.indexed, Email.msgid, Email.subject, Node.subtype, Email.boxType, Email.senderDisplay, Email.sender, Email.created, Email.delivered, Email.f_beg, Email.f_done, Email.attachmentCount, Email.stored, Email.expire from Email inner join Node ON Email.node_id = Node.node_id {} order by Email.node_id asc";

	// If resuming...
	private static final String OLD_EMAIL_RESUME = "where Email.node_id > {}";

	// Destination table insert
	private static final String NEW_MESSAGE_INSERT = "INSERT INTO t_message (message_id, folder_id, parent_id, uuid_mapping_id, f_state, f_indexed, message_natural_id,message_natural_idH, f_subject, f_subtype, f_boxType, f_senderDisplay, f_sender, f_created, f_delivered, f_beg, f_done, f_stored, f_expire, f_relevantDate,msgversion) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	// Old table attachment count
	private static final String OLD_ATTACHMENT_COUNT = "Select count(document_id) from attachment";

	// Old table select
	private static final String OLD_ATTACHMENT_SELECT = "Select document_id, email_id, name, contentID, majorContentType, minorContentType, f_size from attachment {} order by document_id asc";

	// If resuming...
	private static final String OLD_ATTACHMENT_RESUME = "where document_id >= {}";

	// Destination table insert
	private static final String NEW_MESSAGE_ATTACHMENT_INSERT = "INSERT INTO t_message_attachments (document_id, message_id, f_name, contentID, majorContentType, minorContentType, f_size,f_charset,f_personal,f_date) VALUES (?,?,?,?,?,?,?,?,?,?)";

	// Destination table insert
	private static final String NEW_MESSAGE_ATTACHMENT_INSERT_PG = "INSERT INTO t_message_attachments (message_attachment_id, document_id, message_id, f_name, contentID, majorContentType, minorContentType, f_size,f_charset,f_personal,f_date) VALUES (nextval('hibernate_sequence'),?,?,?,?,?,?,?,?,?,?)";

	// Destination table insert
	private static final String NEW_MESSAGE_ATTACHMENT_INSERT_ORACLE = "INSERT INTO t_message_attachments (message_attachment_id, document_id, message_id, f_name, contentID, majorContentType, minorContentType, f_size,f_charset,f_personal,f_date) VALUES (HIBERNATE_SEQUENCE.NEXTVAL,?,?,?,?,?,?,?,?,?,?)";

	// Partial insertion detected, clean up in formSelectStatement
	private static final String NEW_MESSAGE_ATTACHMENT_CLEAR = "DELETE from t_message_attachments where document_id = {}";

	// Old table message property count
	private static final String OLD_MESSAGE_PROPERTY_COUNT = "Select count(id) from t_msg_properties";

	// Old table select
	private static final String OLD_MESSAGE_PROPERTY_SELECT = "Select id, email_id, name, value, f_type, f_order from t_msg_properties {} order by id asc";

	// If resuming...
	private static final String OLD_MESSAGE_PROPERTY_RESUME = "where id > {}";

	// Destination table insert
	private static final String NEW_MESSAGE_PROPERTY_INSERT = "INSERT INTO t_message_properties (message_property_id, message_id, value_id, name_id, f_type, f_order  ) VALUES (?,?,?,?,?,?)";

	// Old table sender uuid count
	private static final String OLD_SENDER_UUID_COUNT = "Select count(email_id) from t_recipients where f_type = 200";

	// Old table select
	private static final String OLD_SENDER_UUID_SELECT = "Select email_id, recipientDisplay, f_type, recipient_id from t_recipients where {} f_type = 200 order by recipient_id asc";

	// If resuming...
	private static final String OLD_SENDER_UUID_RESUME = "recipient_id > {} and";

	// Destination table insert
	private static final String NEW_SENDER_UUID_INSERT = "INSERT INTO t_message_properties (message_id, name_id, value_id, f_type, f_order  ) VALUES (?,?,?,?,?)";

	// Destination table insert (postgres)
	private static final String NEW_SENDER_UUID_INSERT_PG = "INSERT INTO t_message_properties (message_property_id, message_id, name_id, value_id, f_type, f_order  ) VALUES (nextval('hibernate_sequence'),?,?,?,?,?)";

	// Destination table insert (oracle)
	private static final String NEW_SENDER_UUID_INSERT_ORACLE = "INSERT INTO t_message_properties (message_property_id, message_id, name_id, value_id, f_type, f_order  ) VALUES (HIBERNATE_SEQUENCE.NEXTVAL,?,?,?,?,?)";

	// Old table message recipient count
	private static final String OLD_MESSAGE_RECIPIENT_COUNT = "Select count(email_id) from t_recipients where f_type != 200 and f_type != 100 and f_type != 101 and f_type != 102";

	// Old table select
	private static final String OLD_MESSAGE_RECIPIENT_SELECT = "Select t_recipients.email_id, t_recipients.recipientMail, t_recipients.recipientDisplay, t_recp_properties.value, t_recipients.f_type, t_recipients.recipient_id from t_recipients left join t_recp_properties on t_recipients.recipient_id = t_recp_properties.recip_id where {} (t_recipients.f_type = 0 or t_recipients.f_type = 1 or t_recipients.f_type = 2) order by t_recipients.recipient_id asc";

	// If resuming...
	private static final String OLD_MESSAGE_RECIPIENT_RESUME = "t_recipients.recipient_id > {} and";

	// Destination table insert
	private static final String NEW_MESSAGE_RECIPIENT_INSERT = "INSERT INTO t_message_recipients (message_id, recipient_id, f_type) VALUES (?,?,?)";

	// Destination table insert (postgres)
	private static final String NEW_MESSAGE_RECIPIENT_INSERT_PG = "INSERT INTO t_message_recipients (message_recipient_id, message_id, recipient_id, f_type) VALUES (nextval('hibernate_sequence'),?,?,?)";

	// Destination table insert (oracle)
	private static final String NEW_MESSAGE_RECIPIENT_INSERT_ORACLE = "INSERT INTO t_message_recipients (message_recipient_id, message_id, recipient_id, f_type) VALUES (HIBERNATE_SEQUENCE.NEXTVAL,?,?,?)";

	// Index of old table needed for new queries
	private static final String OLD_RECIPIENT_PROPERTY_INDEX = "CREATE INDEX i_n_recip_p ON t_recp_properties(recip_id)";

	// Clear out folder table before migration
	private static final String NEW_FOLDER_CLEAR = "delete from t_folder";

	// For UI: number of objects to process in current step
	private long itemsToConvert = 0;

	// For UI: number of objects done so far for current step
	private long itemsConverted = 0;

	// Current last message inserted, for mocked messages
	private long lastMessageInserted = -1;

	// Query for deprecated UUIDs
	private final String DEPRECATED_UUID_SELECT = "Select recipientMail, recipientDisplay from t_recipients where f_type = 100 or f_type = 101 or f_type = 102";

	// Cache
	private Map<String, String> deprecatedUUIDS = new HashMap<String, String>(0);

	// location configuration for data store
	private final long dataStoreContainerID = getDataStoreContainerID();

	private final DatabaseMigrationBean bean;
	/**
	 * Set in migrateDatabase. Used for the max_packet calls and for the temporary session factory
	 * that creates the triggers.
	 */
	private String dbUser;
	private String dbPassword;

	public DatabaseMigrationBean getBean()
	{
		return bean;
	}

	public DatabaseMigration(DatabaseMigrationBean bean)
	{
		this.bean = bean;
	}

	// Cleans up duplicate session use
	private void refreshHibernateSession()
	{
		// Both sessions are replaced before every table step and command list, so no step reuses
		// the previous step's session.
		inputSession = refreshHibernateSession(inputSession);
		outputSession = refreshHibernateSession(outputSession);
	}

	// Cleans up duplicate session use
	private Session refreshHibernateSession(Session sessionp)
	{
		Session session = sessionp;
		try
		{
			if (session != null)
			{
				// An open session is flushed and cleared before it is closed, so pending writes go
				// out first.
				if (session.isOpen())
				{
					session.flush();
					session.clear();
					session.close();
				}
				session = getSessionFactory(ASConfig.getCfg()).openSession();

			}
			else
			{
				// On first use, the factory's current session is closed before a new one is
				// opened.
				session = getSessionFactory(ASConfig.getCfg())
						.getCurrentSession();
				if (session != null)
					session.close();
				session = getSessionFactory(ASConfig.getCfg()).openSession();
			}
		}
		catch (RetainMessageDataAccessException e)
		{
			// On failure, the session passed in is returned and the error is only reported.
			ErrorHandle.reportError(
					"Could not get a valid session",
					"Error encountered during migration " + e.getMessage(), log);
		}
		return session;
	}

	// Lazily built session factory for the migration
	private SessionFactory sf = null;

	/**
	 * Built once and kept until killSessionFactory. The URL options below are added only at that
	 * build.
	 */
	private synchronized SessionFactory getSessionFactory(ASConfig cfg)
			throws RetainMessageDataAccessException
	{
		if (sf == null)
		{
			String dbURL = cfg.getDBURL()
					+ SQLServer.getAdditionalURL(cfg.getDBDriver());
			if (isMySQL)
			{
				// MySQL fetches through a cursor in 1000-row steps, so scrolling a large old table
				// does not load it whole. The option is joined with '&', so the URL must already
				// carry a query part.
				dbURL += "&useCursorFetch=true&defaultFetchSize=" + 1000;
			}
			if (isSQLServer)
			{
				// jTDS uses server cursors for the same reason.
				dbURL += ";useCursors=true";
			}
			log.info("My dbURL=" + dbURL);
			Configuration c = HibernateUtil
					.generateConfiguration(new HibernateSFConfiguration(cfg
							.getDBDriver(), cfg.getDBUser(), cfg.getDBPass(),
							dbURL, true, true));

			// might cause runtime hibernate exception
			try
			{
				sf = c.buildSessionFactory();
			}
			catch (RuntimeException e)
			{
				// Hibernate runtime failures are wrapped in the checked exception; sf stays null,
				// so the next call tries again.
				throw new RetainMessageDataAccessException(e);
			}
		}
		return sf;
	}

	/**
	 * Runs the steps in a fixed order: prepare (reported as drop), folders, messages, documents,
	 * data store, attachments, properties, recipients, sender UUIDs, indexes. A step is skipped
	 * after an error or a cancel, or when resuming at a later step. Returns false if any step
	 * failed; the finally part runs in every case.
	 */
	public boolean migrateDatabase(String user, String password,
			IMigrationBridge br) throws FileNotFoundException
	{
		setBridge(br);
		log.info("Will use batchsize=" + BATCHSIZE);

		// capture at start-up
		dbUser = user;
		dbPassword = password;

		// fix too small max packet
		if (isMySQL)
		{
			// Needs dbUser and dbPassword, so it runs after they are captured.
			maxPacketFix();
		}

		// remove cache, ensure this starts from a fresh run
		log.info("clearing caches");
		// The caches are emptied here so that a repeated run in the same JVM starts without
		// earlier entries.
		UUIDCache.clearCaches();
		RecipientPropertyCache.clearCaches();
		NameValuePropertyCache.clearCaches();

		try
		{
			// flag it has begun
			getBridge().migrationBegins();

			// if we have a resume
			readInResumeDetails();
			if (loadedResumeDetails.isResumeRequired())
				log.info("RESUME: " + loadedResumeDetails);

			// Reset here so a failure from an earlier call does not skip every step.
			errorOccurred = false;

			// load db specific statements
			DBSSQL dbcommands = null;
			try
			{
				dbcommands = DBSSQL.reloadCfg();
			}
			catch (ClassNotFoundException ex)
			{
				log.info("Could not load the sql specific statements");
				// Setting errorOccurred makes every later step skip, and the run returns false.
				errorOccurred = true;
				lastError = ex;
			}

			// The prepare step is gated by the index condition. When resuming at index, this check
			// clears the resume flag, so the final index step runs as well.
			if (checkProcessTableConditions(MigrationConstants.MigrationSteps.index))
			{
				long count = 0;
				try
				{
					getBridge().beginStep(MigrationConstants.MigrationSteps.drop);

					count = prepareDatabaseForMigration(dbcommands);
				}
				finally
				{
					// endStep sits in finally so the bridge sees every begun step end, even on an
					// exception.
					getBridge().endStep(MigrationConstants.MigrationSteps.drop,
							count);
				}
			}

			// Migrate old folder table to new folder table
			if (checkProcessTableConditions(MigrationConstants.MigrationSteps.t_folder))
			{
				long count = 0;
				try
				{
					getBridge().beginStep(
							MigrationConstants.MigrationSteps.t_folder);
					// Folders go before messages: the message insert checks folderIDs to tell
					// folder parents from message parents.
					count = convertOldTableToNewWithRawJDBC(OLD_FOLDER_SELECT, // old
																				// sql
																				// table
																				// statement
							MigrationConstants.MigrationSteps.t_folder, // new
																		// table
																		// name
							OLD_FOLDER_COUNT); // old sql size check
				}
				finally
				{
					getBridge().endStep(MigrationConstants.MigrationSteps.t_folder,
							count);
				}
			}

			// Migrate old email table to new message table
			if (checkProcessTableConditions(MigrationConstants.MigrationSteps.t_message))
			{
				long count = 0;
				try
				{
					getBridge().beginStep(
							MigrationConstants.MigrationSteps.t_message);
					count = convertOldTableToNewWithRawJDBC(OLD_EMAIL_SELECT, // old
																				// sql
																				// table
																				// statement
							MigrationConstants.MigrationSteps.t_message, // new table
																			// name
							OLD_EMAIL_COUNT); // old sql size check
				}
				finally
				{
					getBridge().endStep(MigrationConstants.MigrationSteps.t_message,
							count);
				}
			}

			// Ensure parentID conversion proceeds correctly
			folderIDs.clear();

			// Migrate old document table to new document table
			if (checkProcessTableConditions(MigrationConstants.MigrationSteps.t_document))
			{
				long count = 0;
				try
				{
					getBridge()
							.beginStep(MigrationConstants.MigrationSteps.t_document);
					count = convertOldTableToNewWithRawJDBC(OLD_DOCUMENT_SELECT, // old
																					// sql
																					// table
																					// statement
							MigrationConstants.MigrationSteps.t_document, // new table
																			// name
							OLD_DOCUMENT_COUNT); // old sql size check
				}
				finally
				{
					getBridge()
							.endStep(MigrationConstants.MigrationSteps.t_document,
									count);
				}
			}

			// Migrate data store object
			if (convertDataStore)
			{
				if (checkProcessTableConditions(MigrationConstants.MigrationSteps.t_dsref))
				{
					long count = 0;
					try
					{
						getBridge().beginStep(
								MigrationConstants.MigrationSteps.t_dsref);
						// Data store rows come from Document, so the document count is reused as
						// the estimate.
						count = convertOldTableToNewWithRawJDBC(
								OLD_DATASTORE_SELECT, // old sql table statement
								MigrationConstants.MigrationSteps.t_dsref, // new table
																					// name
								OLD_DOCUMENT_COUNT); // old sql size check
					}
					finally
					{
						getBridge().endStep(MigrationConstants.MigrationSteps.t_dsref,
								count);
					}
				}
			}
			else
			{
				log.warn("Skipping DATASTORE - asconfig says it isn't needed");
			}

			// Migrate old attachments to new attachments
			if (checkProcessTableConditions(MigrationConstants.MigrationSteps.t_message_attachments))
			{
				long count = 0;
				try
				{
					getBridge().beginStep(
							MigrationConstants.MigrationSteps.t_message_attachments);
					count = convertOldTableToNewWithRawJDBC(
							OLD_ATTACHMENT_SELECT, // old sql table statement
							MigrationConstants.MigrationSteps.t_message_attachments, // new
																									// table
																									// name
							OLD_ATTACHMENT_COUNT); // old sql size check
				}
				finally
				{
					getBridge().endStep(
							MigrationConstants.MigrationSteps.t_message_attachments,
							count);
				}
			}

			// Migrate old message properties to new message properties
			if (checkProcessTableConditions(MigrationConstants.MigrationSteps.t_message_properties))
			{
				long count = 0;
				try
				{
					getBridge().beginStep(
							MigrationConstants.MigrationSteps.t_message_properties);
					count = convertOldTableToNewWithRawJDBC(
							OLD_MESSAGE_PROPERTY_SELECT, // old sql table
																// statement
							MigrationConstants.MigrationSteps.t_message_properties, // new
																									// table
																									// name
							OLD_MESSAGE_PROPERTY_COUNT); // old sql size check
				}
				finally
				{
					getBridge().endStep(
							MigrationConstants.MigrationSteps.t_message_properties,
							count);
				}
			}

			// Migrate old message recipient table to new message recipient table
			if (checkProcessTableConditions(MigrationConstants.MigrationSteps.t_message_recipients))
			{
				long count = 0;
				try
				{
					getBridge()
							.beginStep(
									MigrationConstants.MigrationSteps.t_message_recipients);
					count = convertOldTableToNewWithRawJDBC(
							OLD_MESSAGE_RECIPIENT_SELECT, // old sql table
																		// statement
							MigrationConstants.MigrationSteps.t_message_recipients, // new
																											// table
																											// name
							OLD_MESSAGE_RECIPIENT_COUNT); // old sql size
																			// check
				}
				finally
				{
					getBridge().endStep(
							MigrationConstants.MigrationSteps.t_message_recipients,
							count);
				}
			}

			// Migrate old sender uuids to new sender uuids
			if (checkProcessTableConditions(MigrationConstants.MigrationSteps.t_message_properties_sender_uuid))
			{
				long count = 0;
				try
				{
					getBridge()
							.beginStep(
									MigrationConstants.MigrationSteps.t_message_properties_sender_uuid);
					count = convertOldTableToNewWithRawJDBC(
							OLD_SENDER_UUID_SELECT, // old sql table statement
							MigrationConstants.MigrationSteps.t_message_properties_sender_uuid, // new
																													// table
																													// name
							OLD_SENDER_UUID_COUNT); // old sql size check
				}
				finally
				{
					getBridge().endStep(
							MigrationConstants.MigrationSteps.t_message_properties_sender_uuid,
							count);
				}
			}

			// Apply indexes
			if (dbcommands != null
					&& checkProcessTableConditions(MigrationConstants.MigrationSteps.index))
			{
				long count = 0;
				try
				{
					getBridge().beginStep(
							MigrationConstants.MigrationSteps.index);

					// foreign key indexes + additional indexes
					List<String> createCommands = new ArrayList<String>();
					// MySQL skips the foreign key index commands; the additional indexes run on
					// every database.
					if (!isMySQL)
					{
						createCommands
								.addAll(dbcommands.getMessageDB3FKIndexes().stream().map(DBCommand::getCommand).collect(Collectors.toList()));
					}

					createCommands.addAll(dbcommands
							.getMessageDBAdditionalIndexes().stream().map(DBCommand::getCommand).collect(Collectors.toList()));
					count = createCommands.size();

					// recipientIndex is false because the idx_rMail_uuid_r command ran in the
					// prepare step; here it is counted but not run.
					executeJDBCCommands(createCommands,
							MigrationConstants.MigrationSteps.index, false, false);
				}
				finally
				{
					getBridge()
							.endStep(MigrationConstants.MigrationSteps.index, count);
				}
			}

			// The final UI status reports the index step with the error state the run ended in.
			updateUIStatus(MigrationConstants.MigrationSteps.index);

			if (errorOccurred)
			{
				log.info("Migration failed");
				return false;
			}

			log.info("Migration successful");

			// remove resume file unless in benchmark mode
			if (!bridge.isBenchMarkMode())
			{
				// After a failure the resume file stays, so the next call can resume; only a
				// successful run removes it.
				File resumeFile = new File(getResumeFileName());
				if (resumeFile.exists())
				{
					resumeFile.delete();
				}
			}

		}
		finally
		{
			// make sure old connection gone
			killSessionFactory();

			// optionally restore max packet size
			if (isMySQL)
			{
				restoreMaxPacket();
			}

			// Called even after an exception, with the error flag and whether the data store was
			// converted.
			getBridge().migrationComplete(errorOccurred, convertDataStore);
		}
		return true;
	}

	/**
	 * Original MySQL max packet value
	 */
	private volatile long maxPacket = -1;

	/**
	 * MySQL only. Reads max_allowed_packet and, if it is below 0x1000000 bytes (16 MiB), raises it
	 * for the migration. The old value is kept in maxPacket for restoreMaxPacket.
	 */
	private void maxPacketFix()
	{
		// MySQL: large migration fix
		log.info("Check max_packet...");
		ASConfig cfg = ASConfig.reloadCfg();
		String dbDriver = cfg.getDBDriver();
		String dbURL = cfg.getDBURL();
		maxPacket = JDBCUtils
				.checkAllowedPackets(dbURL, dbDriver, dbUser, dbPassword);
		log.info("got max_packet_received: " + maxPacket);

		// raise the limit temporarily if it is smaller than needed
		if (maxPacket < MYSQL_MAX_PACKET)
		{
			log.info("Too small. Temporarily swap global here");
			try
			{
				JDBCUtils.setAllowedPackets(MYSQL_MAX_PACKET, dbURL, dbDriver,
						dbUser, dbPassword);
				log.info("Set max_packet to " + MYSQL_MAX_PACKET);
			}
			catch (SQLException e)
			{
				// A failure to raise the limit is only logged; the migration goes on with the old
				// limit.
				log.error("", e);
			}
		}
	}

	/**
	 * Puts back the value read by maxPacketFix when the current one differs. -1 (never read) or
	 * any value of 0 or less leaves the setting alone.
	 */
	private void restoreMaxPacket()
	{
		// MySQL: reverse old setting (optional)
		log.info("Check max_packet...");
		ASConfig cfg = ASConfig.reloadCfg();
		String dbDriver = cfg.getDBDriver();
		String dbURL = cfg.getDBURL();
		long mp = JDBCUtils
				.checkAllowedPackets(dbURL, dbDriver, dbUser, dbPassword);
		log.info("got max_packet_received: " + mp);
		if (maxPacket != mp && maxPacket > 0)
		{
			log.info("Restore old max packet value of " + maxPacket);
			try
			{
				JDBCUtils.setAllowedPackets(maxPacket, dbURL, dbDriver,
						dbUser, dbPassword);
				log.info("Set max_packet to " + maxPacket);
			}
			catch (SQLException e)
			{
				log.error("", e);
			}
		}
	}

	/**
	 * Decides whether a step runs. A bridge skip wins first, then any error or cancel skips the
	 * step. When resuming, only the step named in the resume file runs; for table steps the flag
	 * clears in formSelectStatement, so the steps after it run normally.
	 */
	private boolean checkProcessTableConditions(
			MigrationConstants.MigrationSteps tableName)
	{
		boolean processTable = true;

		// easy logic chain
		if (bridge.skipStep(tableName))
		{
			return false;
		}
		if (!errorOccurred && !isCanceled())
		{
			// do we need to turn off current resume process for
			// this table?
			if (loadedResumeDetails.isResumeRequired())
			{
				if (!loadedResumeDetails.getResumeTableName().equals(tableName))
				{
					processTable = false;
					log.info("Population of " + tableName
							+ " skipped due to resuming on a later step");
				}
				else
				{
					// Disable resume here only for the index step; table steps
					// disable it once the resume select has been formed
					if (tableName.equals(MigrationConstants.MigrationSteps.index))
						loadedResumeDetails.setResumeRequired(false);
					// this turns off the persistent resume for migration
					persistResumeDetails.setResumeRequired(false);
				}
			}
		}
		else
		{
			log.info("Population of " + tableName
					+ " skipped due to a previous error or user cancellation");
			processTable = false;
		}

		return processTable;
	}

	// clean up hibernate connections
	private synchronized void killSessionFactory()
	{
		if (sf != null)
		{
			try
			{
				// Close errors are only logged. sf is cleared either way, so the next
				// getSessionFactory builds a new factory.
				sf.close();
			}
			catch (Exception e)
			{
				log.error("", e);
			}
			sf = null;
		}
	}

	/**
	 * Thread.interrupted clears the interrupt flag, so the cancel is remembered in canceled and
	 * later checks still see it.
	 */
	private boolean isCanceled()
	{
		if (!canceled)
		{
			if (Thread.interrupted())
			{
				canceled = true;
			}
		}
		return canceled;
	}

	public void setCanceled(boolean cancel)
	{
		canceled = cancel;
	}

	/**
	 * Creates the triggers, the old recipient property index, clears the folder
	 * table and creates the recipient index. Returns the number of commands.
	 */
	private long prepareDatabaseForMigration(DBSSQL dbcommands)
	{
		// only run this on a actual call
		if (bridge.isBenchMarkMode())
			return 0;

		long commands = 0;
		// if we have sql and were not canceled
		if (dbcommands != null && !isCanceled())
		{
			List<String> sqlCommands = new ArrayList<String>();
			log.info("Trigger creation....");

			// we _do_ need triggers
			commands = 6;
			boolean success = handleTriggers(dbcommands);
			log.info("Triggers  ... " + success);
			// A trigger failure ends the step with count 0; handleTriggers has already set the
			// error and written the resume file.
			if (!success)
				return 0; // was an error occurred

			if (isOracle || isSQLServer || isPostgreSQL)
			{

				// These databases get an index on t_recp_properties(recip_id), the column the
				// recipient select joins on.
				sqlCommands.add(OLD_RECIPIENT_PROPERTY_INDEX);
			}

			// t_folder is emptied only when this prepare step runs, so a resume at a table step
			// keeps the rows already copied.
			sqlCommands.add(NEW_FOLDER_CLEAR);
			commands++;

			// index: idx_rMail_uuid_r
			List<String> indexCommands = dbcommands
					.getMessageDBAdditionalIndexes().stream().map(DBCommand::getCommand).collect(Collectors.toList());
			for (String s : indexCommands)
			{
				// Only the first command that contains the recipient index fragment is taken.
				if (s.contains(RECIPIENT_INDEX_CHECK))
				{
					sqlCommands.add(s);
					commands++;
					break;
				}
			}
			// recipientIndex is true, so the recipient index command runs here instead of being
			// skipped.
			executeJDBCCommands(sqlCommands,
					MigrationConstants.MigrationSteps.index, false, true);
		}
		return commands;
	}

	/**
	 * Runs the trigger commands for the database type through a temporary, uncached session
	 * factory with the captured user and password. Any failure sets the error, writes the resume
	 * file and returns false.
	 */
	private boolean handleTriggers(DBSSQL dbcommands)
	{
		boolean success = false;
		List<DBCommand> sqlCommands = new ArrayList<DBCommand>();

		// pick the triggers for the db type
		if (isOracle)
		{
			sqlCommands.addAll(dbcommands.getOracleTriggers());
		}
		else if (isPostgreSQL)
		{
			sqlCommands.addAll(dbcommands.getPostgresTriggers());
		}
		else if (isSQLServer)
		{
			sqlCommands.addAll(dbcommands.getMssqlTriggers());
		}
		else
		{
			// Any driver not matched above gets the MySQL triggers.
			sqlCommands.addAll(dbcommands.getMysqlTriggers());
		}

		SessionFactory tempSf = null;
		try
		{
			ASConfig cfg = ASConfig.getCfg();

			// create a temporary sf
			persistResumeDetails
					.setResumeTableName(MigrationConstants.MigrationSteps.index);
			log.info("Create temporary uncached session factory...");
			// The resume step is already set to index, so a trigger failure resumes there. The
			// temporary factory is closed in finally.
			tempSf = HibernateUtil.getSessionFactory(cfg.getDBDriver(), cfg
					.getDBURL(), dbUser, dbPassword, null, false);
			String dbDriver = ASConfig.getCfg().getDBDriver();
			List<SpecialDB.DBException> list = new SpecialDB(tempSf, dbDriver)
					.executeSQLList(sqlCommands, -1);
			// executeSQLList returns the failures; a non-empty list is turned into an exception so
			// it takes the error path.
			if (list != null && !list.isEmpty())
			{
				log.error("Error creating triggers");
				throw new SQLException(list.toString());
			}
			success = true;
		}
		catch (Exception e)
		{
			// An interrupt becomes a cancel, and the thread's interrupt flag is set again.
			if (e instanceof InterruptedException)
			{
				setCanceled(true);
				Thread.currentThread().interrupt();
			}
			log.error("migrate", e);

			// store details for UI
			errorOccurred = true;
			lastError = e;

			// store to start again from here
			writeOutResumeDetails();

			// update UI
			updateUIStatus(MigrationConstants.MigrationSteps.drop);

			return false;
		}
		finally
		{
			if (tempSf != null)
			{
				try
				{
					log.info("Remove temporary uncached session factory...");
					tempSf.close();
				}
				catch (Exception e)
				{
					if (e instanceof InterruptedException)
					{
						setCanceled(true);
						Thread.currentThread().interrupt();
					}
				}
				tempSf = null;
			}
		}
		return success;
	}

	/**
	 * A uuid that StringUtils.isEmpty reports as empty is replaced by a single space, so all such
	 * rows share one mapping.
	 */
	private UUIDMapping getUUIDMapping(String uuidp, boolean commit)
	{
		String uuid = uuidp;
		if (StringUtils.isEmpty(uuidp))
		{
			uuid = " ";
		}
		UUIDMapping map = UUIDCache.getOrFetchOrCreateUUIDMapping(uuid,
				(short) 0, commit, outputSession);
		return map;
	}

	private UUIDMapping getUUIDMapping(String uuid)
	{
		return getUUIDMapping(uuid, false);
	}

	// Generic method: counts rows with oldTableCount, then copies the rows of
	// oldTableSelect into the new table in batches
	private long convertOldTableToNewWithRawJDBC(
			final String oldTableSelect,
			final MigrationConstants.MigrationSteps newTableName,
			final String oldTableCount)
	{

		// move the session forward
		refreshHibernateSession();

		log.info("Pre populating " + newTableName + " table");
		boolean error = false;
		HappyHibernate happy;
		long line = 0;
		try
		{

			// The sessions were just refreshed, so each step runs in new transactions on both
			// sides.
			inputSession.beginTransaction();
			outputSession.beginTransaction();

			// for persisted resume store
			persistResumeDetails.setResumeTableName(newTableName);

			if (newTableName
					.equals(MigrationConstants.MigrationSteps.t_message_recipients))
			{
				// The deprecated UUIDs must be loaded before the first recipient batch looks them
				// up.
				populateDeprecatedUUIDMap();
			}

			// work out the select statement with resume
			String stableSelect = formSelectStatement(oldTableSelect,
					newTableName);

			// The counters are reset after formSelectStatement, because its attachment cleanup
			// goes through executeJDBCCommands, which also resets them.
			itemsToConvert = 0;
			itemsConverted = 0;
			updateUIStatus(newTableName);

			log.info("Before convertCount");
			// beginCount and setCount bracket the COUNT query; the benchmark subtracts that time
			// from the step time.
			bridge.beginCount(newTableName);

			// get size estimate
			Object convertCount = inputSession.createSQLQuery(oldTableCount)
					.uniqueResult();
			log.info("After convertCount1");
			// The count's type depends on the driver: BigInteger, Integer or BigDecimal. Any other
			// type leaves the estimate at 0.
			if (convertCount instanceof BigInteger)
			{
				itemsToConvert = ((BigInteger) convertCount).longValue();
			}
			else if (convertCount instanceof Integer)
			{
				itemsToConvert = ((Integer) convertCount).intValue();
			}
			else if (convertCount instanceof BigDecimal)
			{
				itemsToConvert = ((BigDecimal) convertCount).longValue();
			}
			bridge.setCount(itemsToConvert, newTableName);

			// get main select results
			log.info("before main select " + itemsToConvert);
			ScrollableResults oldRow = getScrollableResults(stableSelect);

			log.info("After main select");

			// get limit of records to process (optional)
			long maxitems = bridge.maximumItemsToProcess(newTableName);

			// loop through old data
			while (oldRow.next() && !isCanceled())
			{

				// debug logging
				line++;
				if (DEBUG)
					log.info("line #" + line);

				// immediately store data
				sqlInsertObjects.add(oldRow.get());
				rawObjectWrites++;

				// test if batch should be written
				if (rawObjectWrites >= BATCHSIZE)
				{
					// A batch is written once BATCHSIZE rows are held, and the list is cleared
					// afterwards.
					checkForBatchUpdates(newTableName, true);
					// executeJDBCBatch reports failure through jdbc rather than throwing, so it is
					// rethrown here to end the step.
					if (jdbc != null)
					{
						throw jdbc;
					}
				}

				// Flush after so many updates, stop from running out of memory
				if ((line % FLUSHSIZE) == 0)
				{
					// Every FLUSHSIZE rows (5000 by default), the output session is cleared so it
					// does not hold every entity loaded during the step.
					outputSession.flush();
					outputSession.clear();
				}

				// update UI
				if (maxitems <= 0 || line < maxitems)
				{
					// maxitems of 0 or less means no limit. With a limit of N, the loop stops when
					// line reaches N, after that row was already queued.
					bridge.newItem(line, newTableName);
				}
				else
				{
					break;
				}

			}

			log.info("Completed main loop");

			// make sure last batch is done
			checkForBatchUpdates(newTableName, true);
			if (jdbc != null)
			{
				throw jdbc;
			}
			log.info("About to commit");
			oldRow.close();
			inputSession.getTransaction().commit();
			outputSession.getTransaction().commit();

		}
		catch (Throwable e)
		{
			log.info("mainErrorcatch", e);
			// Throwable is caught, so any failure ends the step with the error set and a resume
			// file written.
			if (e instanceof InterruptedException)
			{
				setCanceled(true);
				Thread.currentThread().interrupt();
			}

			ErrorHandle.reportError("convertOldTableToNewWithRawJDBC: "
					+ newTableName,
					"Error encountered during migration " + e.getMessage(), log);
			error = true;

			// store details for UI
			errorOccurred = true;
			lastError = e;

			// store to start again from here
			writeOutResumeDetails();
		}
		finally
		{
			// A cancel also writes the resume file, so the next run continues after the last batch
			// written.
			if (isCanceled())
			{
				// store to start again from here
				writeOutResumeDetails();
			}

			happy = new HappyHibernate(inputSession);
			log.info("Finally closeHibernate");
			happy.closeHibernate(error);
			happy = new HappyHibernate(outputSession);
			log.info("Finally closeHibernate");
			happy.closeHibernate(error);
			if (!error)
			{
				log.info("Pre population of " + newTableName
						+ " table completed successfully");
				// After success the resume point goes back to 0, so a failure in the next step
				// starts that step from its beginning.
				persistResumeDetails.setResumeOnItem(0);
			}
			else
			{
				log.info("Pre population of " + newTableName
						+ " table failed");
			}
		}

		log.info("Finished pre population of " + newTableName + " table");
		// Returns the rows read, including a row that ended the loop at maxitems.
		return line;
	}

	/**
	 * Forward-only, read-only and ignoring the cache, so the old table is streamed rather than
	 * loaded.
	 */
	private ScrollableResults getScrollableResults(String stableSelect)
	{
		ScrollableResults oldRow;
		if (isMySQL)
		{
			// MySQL: no fetch size, the URL enables cursor fetching
			oldRow = inputSession
					.createSQLQuery(stableSelect)
					.setCacheMode(CacheMode.IGNORE)
					.setReadOnly(true)
					.scroll(ScrollMode.FORWARD_ONLY);
		}
		else
		{
			// Other databases fetch BATCHSIZE rows per round trip.
			oldRow = inputSession.createSQLQuery(stableSelect)
					.setFetchSize(BATCHSIZE).setCacheMode(CacheMode.IGNORE)
					.setReadOnly(true).scroll(ScrollMode.FORWARD_ONLY);
		}
		return oldRow;
	}

	/**
	 * Builds the select for a step. It picks the Oracle variant where the date column differs,
	 * then fills the {} placeholder with the resume condition or removes it. The loaded resume
	 * flag is cleared once used, so only the first step that runs resumes.
	 */
	private String formSelectStatement(String oldTableSelect,
			MigrationConstants.MigrationSteps newTableName)
	{
		String stableSelect = oldTableSelect;
		if (newTableName.equals(MigrationConstants.MigrationSteps.t_document)
				&& isOracle)
		{
			// Oracle uses f_date instead of date
			stableSelect = OLD_DOCUMENT_SELECT_ORACLE;
		}
		else if (newTableName.equals(MigrationConstants.MigrationSteps.t_dsref)
				&& isOracle)
		{
			// Oracle uses f_date instead of date
			stableSelect = OLD_DATASTORE_SELECT_ORACLE;
		}

		if (loadedResumeDetails.isResumeRequired())
		{
			// fill in the resume clause for the resume point
			String resumeWhereAddition = "";
			long resumeOnItem = loadedResumeDetails.getResumeOnItem();
			if (newTableName.equals(MigrationConstants.MigrationSteps.t_document))
			{
				// The bound is exclusive: rows up to and including the saved id were already
				// written.
				resumeWhereAddition = OLD_DOCUMENT_RESUME.replaceFirst(
						INSERTER, String.valueOf(resumeOnItem));
			}
			else if (newTableName.equals(MigrationConstants.MigrationSteps.t_folder))
			{
				// Clauses end in "and" where the select already has a WHERE, and begin with
				// "where" where it has none.
				resumeWhereAddition = OLD_FOLDER_RESUME.replaceFirst(INSERTER,
						String.valueOf(resumeOnItem));
			}
			else if (newTableName.equals(MigrationConstants.MigrationSteps.t_message))
			{
				resumeWhereAddition = OLD_EMAIL_RESUME.replaceFirst(INSERTER,
						String.valueOf(resumeOnItem));
			}
			else if (newTableName
					.equals(MigrationConstants.MigrationSteps.t_message_attachments))
			{
				List<String> command = new ArrayList<String>();
				// Attachments resume with >= because several attachment rows can share one
				// document_id. Rows for that id already written are deleted first, then the whole
				// id is copied again.
				command.add(NEW_MESSAGE_ATTACHMENT_CLEAR.replaceFirst(
						INSERTER, String.valueOf(loadedResumeDetails
								.getResumeOnItem())));
				log.info("Removing inconsistent data from: "
						+ MigrationConstants.MigrationSteps.t_message_attachments
						+ " with query: " + command.get(0));
				executeJDBCCommands(command,
						MigrationConstants.MigrationSteps.t_message_attachments, true,
						false);
				// the cleanup refreshed both sessions, so begin again
				inputSession.beginTransaction();
				outputSession.beginTransaction();
				resumeWhereAddition = OLD_ATTACHMENT_RESUME.replaceFirst(
						INSERTER, String.valueOf(resumeOnItem));
			}
			else if (newTableName
					.equals(MigrationConstants.MigrationSteps.t_message_properties))
			{
				resumeWhereAddition = OLD_MESSAGE_PROPERTY_RESUME
						.replaceFirst(INSERTER, String.valueOf(resumeOnItem));
			}
			else if (newTableName
					.equals(MigrationConstants.MigrationSteps.t_message_recipients))
			{
				resumeWhereAddition = OLD_MESSAGE_RECIPIENT_RESUME
						.replaceFirst(INSERTER, String.valueOf(resumeOnItem));
			}
			else if (newTableName
					.equals(MigrationConstants.MigrationSteps.t_message_properties_sender_uuid))
			{
				resumeWhereAddition = OLD_SENDER_UUID_RESUME.replaceFirst(
						INSERTER, String.valueOf(resumeOnItem));
			}
			else if (newTableName.equals(MigrationConstants.MigrationSteps.t_dsref))
			{

				resumeWhereAddition = OLD_DATASTORE_RESUME.replaceFirst(
						INSERTER, String.valueOf(resumeOnItem));
			}
			// For example, a message resume at 1200 turns "Node.node_id {} order by" into
			// "Node.node_id where Email.node_id > 1200 order by". The addition holds only digits
			// and SQL words, so no replacement characters need escaping.
			stableSelect = stableSelect.replaceFirst(INSERTER,
					resumeWhereAddition);
			// wipe out resume
			loadedResumeDetails.setResumeRequired(false);

		}
		else
		{
			// simply strip out RESUME text
			stableSelect = stableSelect.replaceFirst(INSERTER, "");
		}
		log.info("Final select statement for old data: " + stableSelect);

		return stableSelect;
	}

	/**
	 * One XStream instance reads and writes the resume file.
	 */
	private static final XStream xs = new XStream(new JDomDriver());

	static
	{
		// Unknown elements are ignored, so a resume file with extra fields still loads.
		xs.ignoreUnknownElements();
		xs.allowTypes(new Class[] { MigrationResumeDetails.class }); // XStream 1.4.18+ refuses types not allowed
		// The aliases fix the element names in the file; renaming them stops existing files from
		// loading.
		xs.alias("MigrationResumeDetails", MigrationResumeDetails.class);
		xs.alias("MigrationSteps", MigrationConstants.MigrationSteps.class);
	}

	/**
	 * Marks a resume as required and overwrites the file with the current step and last id.
	 * Benchmark runs never write it, and a write failure is only logged.
	 */
	private void writeOutResumeDetails()
	{
		// only run this on a actual call
		if (bridge.isBenchMarkMode())
			return;

		// mark that a resume is needed
		persistResumeDetails.setResumeRequired(true);

		// dump current resume detail to disk
		try (FileWriter fw = new FileWriter(getResumeFileName()))
		{
			xs.toXML(persistResumeDetails, fw);
		}
		catch (IOException ex)
		{
			log.error("Could not write out resume details", ex);
		}

	}

	/**
	 * A missing file means a fresh run. Any other read error is logged, and loadedResumeDetails
	 * keeps its earlier value.
	 */
	private void readInResumeDetails()
	{
		// only run this on a actual call
		if (bridge.isBenchMarkMode())
			return;

		// check for previous migration failure
		try
		{
			InputStream input = new FileInputStream(getResumeFileName());
			try
			{
				loadedResumeDetails = (MigrationResumeDetails) xs
						.fromXML(input);
			}
			finally
			{
				StreamUtils.close(input);
			}
		}
		catch (FileNotFoundException ex)
		{
			log
					.info("No resume required, moving forward with normal migration");
		}
		catch (Exception ex)
		{
			if (ex instanceof InterruptedException)
			{
				setCanceled(true);
				Thread.currentThread().interrupt();
			}
			log.error("Error reading resume details: ", ex);
		}
	}

	private String getResumeFileName()
	{
		String rootPath = JSPLogger.getLogPath();
		return new File(rootPath, RESUMEFILENAME).getAbsolutePath();
	}

	// convenience method
	// each convert or raw JDBC update inserts itself into UI
	private void updateUIStatus(MigrationConstants.MigrationSteps table)
	{
		bean.setStatus(new MigrationStatusBean(table, itemsConverted,
				itemsToConvert, errorOccurred, lastError));
	}

	/**
	 * Maps each lower-cased mail of the f_type 100, 101 and 102 rows to the value in its display
	 * column, which is later used as the uuid. A later duplicate mail overwrites an earlier one.
	 */
	private void populateDeprecatedUUIDMap()
	{
		log.info("Retrieving deprecated uuids");
		ScrollableResults deprecatedUUIDs = getScrollableResults(DEPRECATED_UUID_SELECT);
		while (deprecatedUUIDs.next())
		{
			Object[] deprecatedUUID = deprecatedUUIDs.get();
			// Keys are lower-cased to match createRecipientFromObjectArray, which lower-cases the
			// mail before the lookup.
			deprecatedUUIDS.put(((String) deprecatedUUID[0]).toLowerCase(),
					((String) deprecatedUUID[1]));
		}
		deprecatedUUIDs.close();
		log.info("Finished retrieving deprecated uuids");
	}

	/**
	 * Indexes follow OLD_EMAIL_SELECT: 0 node_id, 1 parent_id, 2 uuid, 3 deleted, 4 f_read, 5
	 * indexed, 6 msgid, 7 subject, 8 subtype, 9 boxType, 10 senderDisplay, 11 sender, 12 created,
	 * 13 delivered, 14 f_beg, 15 f_done, 16 attachmentCount, 17 stored, 18 expire. Rows with a
	 * null id are skipped, and the return value says whether any row was batched.
	 */
	private boolean createInsertMessageStatement(PreparedStatement statement,
			List<Object[]> oldEmails) throws SQLException
	{
		boolean addedOne = false;
		for (Object[] oldEmail : oldEmails)
		{
			if (oldEmail[0] == null)
				continue;
			statement.setLong(1, trackPrimaryID(oldEmail[0]));
			// Keeps the newest message id for mock mode, where properties and recipients are
			// attached to it.
			lastMessageInserted = lastItemAdded;
			// Order matters here. If a folder id exists in the list of folders,
			// set that value in db
			// Otherwise set the message parent as a placeholder to reconstruct
			// folder relations at end
			// of migration
			long parentId = getLongFromObject(oldEmail[1]);
			// folderIDs is filled only while the folder step runs. When that step was skipped, as
			// on a resume at t_message, every parent goes to column 3.
			if (folderIDs.contains(parentId))
			{
				statement.setLong(2, parentId);
				statement.setNull(3, Types.BIGINT);
			}
			else
			{
				statement.setNull(2, Types.BIGINT);
				statement.setLong(3, parentId);
			}
			statement.setLong(4,
					getUUIDMapping((String) oldEmail[2]).getUuidMappingID());

			// set state fields
			Message message = new Message();
			short indexed = getShortFromObject(oldEmail[5]);
			// delete flag from email.indexed on version1
			if (indexed == -256)
			{
				// set delete for archive message
				statement.setShort(6, (short) 1);
				message.setDeleted(true);
			}
			else
			{
				// set indexed state as is
				statement.setShort(6, indexed);
				// Any non-zero indexed value sets the update state.
				if (indexed != (short) 0)
				{
					message.setUpdate(true);
				}
			}

			// set litigation hold here
			message.setLitigationHold(getBooleanFromObject(oldEmail[3]));
			// The old Node.deleted column (index 3) becomes the litigation hold, and f_read
			// becomes read.
			message.setRead(getBooleanFromObject(oldEmail[4]));
			message.setAttachmentCount(getShortFromObject(oldEmail[16]));
			// The state is read only after every flag is set on this Message, which serves only to
			// compute the value.
			statement.setShort(5, message.getState());

			String msgID = (String) oldEmail[6];
			// The message id hash column is always 0 for migrated rows.
			long msgIDH = 0;

			statement.setString(7, msgID);
			statement.setLong(8, msgIDH);
			statement.setString(9, (String) oldEmail[7]);
			int subType = getIntegerFromObject(oldEmail[8]);
			statement.setInt(10, subType);
			statement.setShort(11, getShortFromObject(oldEmail[9]));
			statement.setString(12, (String) oldEmail[10]);
			statement.setString(13, (String) oldEmail[11]);
			statement.setLong(14, getLongFromObject(oldEmail[12]));
			long delivered = getLongFromObject(oldEmail[13]);
			statement.setLong(15, delivered);
			long begin = getLongFromObject(oldEmail[14]);
			statement.setLong(16, begin);
			statement.setLong(17, getLongFromObject(oldEmail[15]));
			statement.setLong(18, getLongFromObject(oldEmail[17]));
			statement.setLong(19, getLongFromObject(oldEmail[18]));

			// relevant date: begin for subtypes 2 to 5, otherwise delivered
			if (subType > 1 && subType < 6)
			{
				statement.setLong(20, begin);
			}
			else
			{
				statement.setLong(20, delivered);
			}

			// msgversion 0 for migrated rows
			statement.setLong(21, 0);

			statement.addBatch();
			addedOne = true;
		}
		return addedOne;
	}

	/**
	 * Indexes follow OLD_DOCUMENT_SELECT: 0 doc_id, 1 hash, 2 tagID, 3 storeType, 4 serverID, 5
	 * compressionMethod, 6 encryptionMethod, 7 hashMethod, 8 date. serverID is not copied but
	 * written as 0, like the state and the reference count.
	 */
	private boolean createInsertDocumentStatement(PreparedStatement statement,
			List<Object[]> oldDocuments) throws SQLException
	{
		boolean addedOne = false;
		for (Object[] oldDocument : oldDocuments)
		{
			if (oldDocument[0] == null)
				continue;
			statement.setLong(1, trackPrimaryID(oldDocument[0]));
			statement.setString(2, (String) oldDocument[1]);
			statement.setString(3, (String) oldDocument[2]);
			statement.setInt(4, getIntegerFromObject(oldDocument[3]));
			statement.setShort(5, (short) 0);
			statement.setShort(6, getShortFromObject(oldDocument[5]));
			statement.setShort(7, getShortFromObject(oldDocument[6]));
			statement.setShort(8, getShortFromObject(oldDocument[7]));
			statement.setLong(9, getLongFromObject(oldDocument[8]));
			statement.setByte(10, (byte) 0);
			statement.setLong(11, 0);
			statement.addBatch();
			addedOne = true;
		}
		return addedOne;
	}

	/**
	 * Indexes follow OLD_FOLDER_SELECT: 0 node_id, 1 parent_id, 2 uuid, 3 name, 4 subtype. Each id
	 * goes into folderIDs for the message step.
	 */
	private boolean createInsertFolderStatement(PreparedStatement statement,
			List<Object[]> oldFolders) throws SQLException
	{
		boolean addedOne = false;
		for (Object[] oldFolder : oldFolders)
		{
			if (oldFolder[0] == null)
				continue;
			folderIDs.add(trackPrimaryID(oldFolder[0]));
			statement.setLong(1, getLongFromObject(oldFolder[0]));
			// Root folders keep a null parent.
			if (oldFolder[1] != null)
				statement.setLong(2, getLongFromObject(oldFolder[1]));
			else
				statement.setNull(2, Types.BIGINT);
			UUIDMapping mapping = getUUIDMapping((String) oldFolder[2]);
			statement.setLong(3, mapping.getUuidMappingID());
			statement.setString(4, (String) oldFolder[3]);
			statement.setInt(5, getIntegerFromObject(oldFolder[4]));
			statement.addBatch();
			addedOne = true;
		}
		return addedOne;
	}

	/**
	 * Oracle returns numeric columns as BigDecimal and the others return them as BigInteger here.
	 * A null value throws NullPointerException, and another type throws ClassCastException.
	 */
	private long getLongFromObject(Object object)
	{
		if (isOracle)
		{
			return ((BigDecimal) object).longValue();
		}
		else
		{
			return ((BigInteger) object).longValue();
		}
	}

	/**
	 * Same split as getLongFromObject, with Integer for the non-Oracle databases.
	 */
	private int getIntegerFromObject(Object object)
	{
		if (isOracle)
		{
			return ((BigDecimal) object).intValue();
		}
		else
		{
			return ((Integer) object).intValue();
		}
	}

	/**
	 * A null value gives 0 by catching the NullPointerException.
	 */
	private short getShortFromObject(Object object)
	{
		try
		{
			if (isOracle)
			{
				return ((BigDecimal) object).shortValue();
			}
			else
			{
				return ((Short) object).shortValue();
			}
		}
		catch (NullPointerException e)
		{
			return 0;
		}
	}

	/**
	 * On Oracle only 1 counts as true. A null value gives false.
	 */
	private boolean getBooleanFromObject(Object object)
	{
		try
		{
			if (isOracle)
			{
				// Oracle reads BigDecimal ONLY
				short result = ((BigDecimal) object).shortValue();
				if (result == 1)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return ((Boolean) object).booleanValue();
			}
		}
		catch (NullPointerException e)
		{
			return false;
		}
	}

	/**
	 * Indexes follow OLD_ATTACHMENT_SELECT: 0 document_id, 1 email_id, 2 name, 3 contentID, 4
	 * majorContentType, 5 minorContentType, 6 f_size. The PostgreSQL and Oracle inserts take their
	 * id from the sequence inside the SQL, so parameter positions are the same on every database.
	 */
	private boolean createInsertMessageAttachmentStatement(
			PreparedStatement statement, List<Object[]> oldAttachments)
			throws SQLException
	{
		boolean addedOne = false;
		for (Object[] oldAttachment : oldAttachments)
		{
			if (oldAttachment[0] == null)
				continue;
			// The tracked id is document_id, which is why the attachment resume uses >=.
			statement.setLong(1, trackPrimaryID(oldAttachment[0]));
			statement.setLong(2, getLongFromObject(oldAttachment[1]));
			statement.setString(3, (String) oldAttachment[2]);
			statement.setString(4, (String) oldAttachment[3]);
			statement.setString(5, (String) oldAttachment[4]);
			statement.setString(6, (String) oldAttachment[5]);
			statement.setLong(7, getLongFromObject(oldAttachment[6]));

			// the charset of migrated attachment names is unknown
			statement.setInt(8, 0);
			statement.setBoolean(9, false);
			statement.setLong(10, 0); // date =0 for migrated
			statement.addBatch();
			addedOne = true;
		}
		return addedOne;
	}

	/**
	 * Indexes follow OLD_MESSAGE_PROPERTY_SELECT: 0 id, 1 email_id, 2 name, 3 value, 4 f_type, 5
	 * f_order. Properties whose name has 64 or more characters are dropped. The values of a batch
	 * are fetched in one call before any row is bound.
	 */
	private boolean createInsertMessagePropertyStatement(
			PreparedStatement statement, List<Object[]> oldMessageProperties)
			throws SQLException
	{
		// Strip out too large properties by looking at name size
		Set<String> valueStrings = new HashSet<String>();
		// A batch holding only long-named properties returns false and nothing is executed, though
		// checkForBatchUpdates still counts those rows.
		for (Object[] oldProperty : oldMessageProperties)
		{
			// name is an index here
			if (((String) oldProperty[2]).length() < 64)
			{
				valueStrings.add((String) oldProperty[3]);
			}
		}
		// Obtain any already existing values
		if (valueStrings.isEmpty())
			return false;
		Map<String, Value> values = NameValuePropertyCache.getMapOfValues(
				valueStrings, false, outputSession);
		boolean addedOne = false;
		for (Object[] oldProperty : oldMessageProperties)
		{
			if (oldProperty[0] == null || oldProperty[1] == null)
				continue;
			if (((String) oldProperty[2]).length() < 64)
			{
				// The old property id becomes the new primary key and is recorded as the resume
				// point.
				statement.setLong(1, trackPrimaryID(oldProperty[0]));
				if (!bridge.mockMessages())
				{
					statement.setLong(2, getLongFromObject(oldProperty[1]));
				}
				else
				{
					// Migrating message properties will cause a ton of lost
					// events. So we instead always pull the last message
					// primary key added to db. .. this is a huge hack.
					statement.setLong(2, lastMessageInserted);
				}
				statement
						.setLong(
								4,
								NameValuePropertyCache.getName(
										(String) oldProperty[2], false,
										outputSession).getNameID());
				statement.setLong(3, values.get(oldProperty[3]).getValueID());
				statement.setInt(5, getIntegerFromObject(oldProperty[4]));
				statement.setInt(6, getIntegerFromObject(oldProperty[5]));
				statement.addBatch();
				addedOne = true;
			}
		}
		return addedOne;
	}

	/**
	 * Indexes follow OLD_SENDER_UUID_SELECT: 0 email_id, 1 recipientDisplay, 2 f_type, 3
	 * recipient_id. The display value becomes the message's senderUUID property. recipient_id is
	 * only tracked as the resume point; the new key comes from the database or its sequence.
	 */
	private boolean createInsertSenderUUIDStatement(PreparedStatement statement,
			List<Object[]> oldSenderUUIDs) throws SQLException
	{
		boolean addedOne = false;
		Set<String> valueStrings = new HashSet<String>();
		for (Object[] oldProperty : oldSenderUUIDs)
		{
			valueStrings.add((String) oldProperty[1]);
		}
		Map<String, Value> values = NameValuePropertyCache.getMapOfValues(
				valueStrings, false, outputSession);
		for (Object[] oldSenderUUID : oldSenderUUIDs)
		{
			if (oldSenderUUID[0] == null || oldSenderUUID[3] == null)
			{
				log.info("Skip email_id=null in t_recipients");
				continue;
			}
			statement.setLong(1, getLongFromObject(oldSenderUUID[0]));
			statement.setLong(2, NameValuePropertyCache.getName("senderUUID",
					false, outputSession).getNameID());
			statement.setLong(3, values.get(oldSenderUUID[1]).getValueID());
			statement.setInt(4, getIntegerFromObject(oldSenderUUID[2]));
			statement.setInt(5, 0);
			trackPrimaryID(oldSenderUUID[3]);
			statement.addBatch();
			addedOne = true;
		}
		return addedOne;
	}

	/**
	 * Indexes follow OLD_DATASTORE_SELECT: 0 hash, 1 tagID, 2 date in seconds, 3 largest
	 * attachment size, 4 doc_id. Rows with no size or no doc_id are skipped, and the parameters
	 * already set for them are overwritten by the next row.
	 */
	private boolean createInsertDataStoreStatement(PreparedStatement statement,
			List<Object[]> oldDocuments) throws SQLException
	{
		boolean addedOne = false;
		for (Object[] oldDocument : oldDocuments)
		{
			statement.setString(1, (String) oldDocument[0]);
			statement.setString(2, (String) oldDocument[1]);

			// convert from seconds to millisecond
			statement.setLong(3, getLongFromObject(oldDocument[2]) * 1000);

			// this maybe null data
			if (oldDocument[3] == null)
				continue;

			statement.setLong(4, getLongFromObject(oldDocument[3]));
			// The usage time is the time of the migration, not a value from the old row.
			statement.setLong(5, System.currentTimeMillis());
			statement.setInt(6, 0);
			// Every reference points at the configured large blob container.
			statement.setLong(7, dataStoreContainerID);

			// this may be null as well
			if (oldDocument[4] == null)
				continue;

			trackPrimaryID(oldDocument[4]);
			addedOne = true;
			statement.addBatch();
		}
		return addedOne;
	}

	// retrieve configured container id
	private long getDataStoreContainerID()
	{
		long temp = 0;
		// convertDataStore is declared above dataStoreContainerID, so it is already set when this
		// runs from the field initializer.
		if (convertDataStore)
		{
			DataStoreConfiguration config = (DataStoreConfiguration) InProcessDataConfigurationFactory
					.getInstance();
			temp = config.getLargeBlobContainer().getId();
		}
		return temp;

	}

	/**
	 * Indexes follow OLD_MESSAGE_RECIPIENT_SELECT: 0 email_id, 1 recipientMail, 2
	 * recipientDisplay, 3 uuid from t_recp_properties, 4 f_type, 5 recipient_id. All recipients of
	 * the batch are resolved in one cache call, and each row is then matched by key.
	 */
	private boolean createInsertMessageRecipientStatement(
			PreparedStatement statement, List<Object[]> messageRecipients)
			throws SQLException
	{
		Set<Recipient> recipients = new HashSet<Recipient>();
		for (Object[] newMessageRecipient : messageRecipients)
		{
			// Rows with a null email_id are still resolved here; they are skipped only when
			// binding.
			recipients
					.add(createRecipientFromObjectArray(newMessageRecipient));
		}
		Map<String, Recipient> cachedRecipients = RecipientPropertyCache
				.getMapOfValues(recipients, false, outputSession);
		boolean addedOne = false;
		for (Object[] newMessageRecipient : messageRecipients)
		{
			if (newMessageRecipient[0] == null)
			{
				log.info("Skipping unlinked recipient");
				continue;
			}

			// yes addBatch must be on bottom of loop
			// we want last primary key recorded here for the use of
			// cross-referencing
			// the messages inserted into mock messages, if any
			trackPrimaryID(newMessageRecipient[5]);
			if (!bridge.mockMessages())
			{
				statement.setLong(1, getLongFromObject(newMessageRecipient[0]));
			}
			else
			{
				// Migrating recipients will cause a ton of lost events.
				// So we instead always pull the last message primary key added
				// to db.
				statement.setLong(1, lastMessageInserted);
			}

			// The placeholder is rebuilt so its key matches the one used in getMapOfValues.
			Recipient cachedRecipient = cachedRecipients
					.get(RecipientPropertyCache
							.getKey(createRecipientFromObjectArray(newMessageRecipient)));
			statement.setLong(2, cachedRecipient.getRecipientID());
			statement.setInt(3, getIntegerFromObject(newMessageRecipient[4]));
			statement.addBatch();
			addedOne = true;
		}
		return addedOne;
	}

	/**
	 * Every batched row passes its old id here; after the batch runs, the last one becomes the
	 * resume point.
	 */
	private long trackPrimaryID(Object primaryID)
	{
		long id = getLongFromObject(primaryID);
		lastItemAdded = id;
		return id;
	}

	/**
	 * The mail is lower-cased, so a null mail throws. The uuid comes from the row, else from the
	 * deprecated map by mail, else from the single-space mapping shared by all recipients without
	 * one.
	 */
	private Recipient createRecipientFromObjectArray(Object[] mergedRecipient)
	{
		Recipient placeHolderRecipient = new Recipient();
		placeHolderRecipient
				.setRecipientMail(((String) mergedRecipient[1]).toLowerCase());
		placeHolderRecipient.setRecipientDisplay(((String) mergedRecipient[2]));
		if (mergedRecipient[3] != null)
		{
			placeHolderRecipient
					.setUUIDMapping(getUUIDMapping((String) mergedRecipient[3]));
		}
		else
		{
			String uuid = deprecatedUUIDS.get(placeHolderRecipient
					.getRecipientMail());
			if (uuid != null)
			{
				placeHolderRecipient.setUUIDMapping(getUUIDMapping(uuid));
			}
			else
			{
				placeHolderRecipient.setUUIDMapping(getUUIDMapping(" "));
			}
		}
		return placeHolderRecipient;
	}

	/**
	 * Failure of the last executeJDBCBatch, or null if it went through; callers check it after
	 * each batch.
	 */
	private volatile Exception jdbc = null;

	/**
	 * Picks the insert for the step, binds the rows and runs them as one JDBC batch. Errors are
	 * caught inside, recorded for the UI and left in jdbc.
	 */
	private void executeJDBCBatch(final List<Object[]> rows,
			final MigrationConstants.MigrationSteps table)
	{
		jdbc = null;
		outputSession.doWork(new Work()
		{
			public void execute(Connection connection) throws SQLException
			{
				if (table != null)
				{
					String prefix = "";
					if (isSQLServer)
					{
						// The step name doubles as the table name. SQL Server needs
						// IDENTITY_INSERT on to write old ids; only the steps that keep old ids
						// use this prefix.
						prefix = "SET IDENTITY_INSERT " + table + " ON;";
					}
					PreparedStatement preparedStatement = null;
					boolean good = true;
					try
					{

						// Special case handlers: oracle, postgres
						if (table
								.equals(MigrationConstants.MigrationSteps.t_document))
						{
							if (isOracle)
							{
								preparedStatement = connection
										.prepareStatement(prefix
												+ NEW_DOCUMENT_INSERT_ORACLE);
							}
							else
							{
								preparedStatement = connection
										.prepareStatement(prefix
												+ NEW_DOCUMENT_INSERT);
							}
							good = createInsertDocumentStatement(
									preparedStatement, rows);
						}
						else if (table
								.equals(MigrationConstants.MigrationSteps.t_folder))
						{
							preparedStatement = connection
									.prepareStatement(prefix
											+ NEW_FOLDER_INSERT);
							good = createInsertFolderStatement(
									preparedStatement, rows);
						}
						else if (table
								.equals(MigrationConstants.MigrationSteps.t_message))
						{
							preparedStatement = connection
									.prepareStatement(prefix
											+ NEW_MESSAGE_INSERT);
							good = createInsertMessageStatement(
									preparedStatement, rows);
						}
						else if (table
								.equals(MigrationConstants.MigrationSteps.t_message_attachments))
						{
							if (isPostgreSQL)
							{
								preparedStatement = connection
										.prepareStatement(NEW_MESSAGE_ATTACHMENT_INSERT_PG);
							}
							else if (isOracle)
							{
								preparedStatement = connection
										.prepareStatement(NEW_MESSAGE_ATTACHMENT_INSERT_ORACLE);
							}
							else
							{
								preparedStatement = connection
										.prepareStatement(NEW_MESSAGE_ATTACHMENT_INSERT);
							}
							good = createInsertMessageAttachmentStatement(
									preparedStatement, rows);
						}
						else if (table
								.equals(MigrationConstants.MigrationSteps.t_message_properties))
						{
							preparedStatement = connection
									.prepareStatement(prefix
											+ NEW_MESSAGE_PROPERTY_INSERT);
							good = createInsertMessagePropertyStatement(
									preparedStatement, rows);
						}
						else if (table
								.equals(MigrationConstants.MigrationSteps.t_message_recipients))
						{
							if (isPostgreSQL)
							{
								preparedStatement = connection
										.prepareStatement(NEW_MESSAGE_RECIPIENT_INSERT_PG);
							}
							else if (isOracle)
							{
								preparedStatement = connection
										.prepareStatement(NEW_MESSAGE_RECIPIENT_INSERT_ORACLE);
							}
							else
							{
								preparedStatement = connection
										.prepareStatement(NEW_MESSAGE_RECIPIENT_INSERT);
							}
							good = createInsertMessageRecipientStatement(
									preparedStatement, rows);
						}
						else if (table
								.equals(MigrationConstants.MigrationSteps.t_message_properties_sender_uuid))
						{
							if (isPostgreSQL)
							{
								preparedStatement = connection
										.prepareStatement(NEW_SENDER_UUID_INSERT_PG);
							}
							else if (isOracle)
							{
								preparedStatement = connection
										.prepareStatement(NEW_SENDER_UUID_INSERT_ORACLE);
							}
							else
							{
								preparedStatement = connection
										.prepareStatement(NEW_SENDER_UUID_INSERT);
							}
							good = createInsertSenderUUIDStatement(
									preparedStatement, rows);
						}
						else if (table
								.equals(MigrationConstants.MigrationSteps.t_dsref))
						{
							if (isPostgreSQL)
							{
								preparedStatement = connection
										.prepareStatement(NEW_DATATSTORE_INSERT_PG);
							}
							else if (isOracle)
							{
								preparedStatement = connection
										.prepareStatement(NEW_DATATSTORE_INSERT_ORACLE);
							}
							else
							{
								preparedStatement = connection
										.prepareStatement(NEW_DATASTORE_INSERT);
							}
							good = createInsertDataStoreStatement(
									preparedStatement, rows);
						}
						else
						{
							log.error("Unknown table conversion");
						}
						if (preparedStatement == null)
						{
							// note we get a null pointer exception, if this is
							// the case
							throw new NullPointerException("PS is null");
						}

						// When nothing was bound, the batch is not executed.
						if (good)
							preparedStatement.executeBatch();

						// Reached only when nothing threw, so the resume point never moves past a
						// failed batch.
						persistResumeDetails.setResumeOnItem(lastItemAdded);
					}
					catch (Exception e)
					{
						if (e instanceof InterruptedException)
						{
							setCanceled(true);
							Thread.currentThread().interrupt();
						}
						log.error("Error occurred on JDBC prepared statement",
								e);

						// store details for UI
						errorOccurred = true;
						lastError = e;

						// bail
						jdbc = e;
					}
					finally
					{
						if (preparedStatement != null)
							preparedStatement.close();
					}
				}
			}
		});

		// The UI is updated after every batch, whether it succeeded or not.
		updateUIStatus(table);
	}

	/**
	 * Runs SQL commands in order on one statement and counts them for the UI. The first failure
	 * stops the rest, sets the error and writes the resume file, and what ran before is committed.
	 * The recipient index command is skipped unless recipientIndex is true.
	 */
	private void executeJDBCCommands(final List<String> commands,
			final MigrationConstants.MigrationSteps table, final boolean ignoreUI,
			final boolean recipientIndex)
	{
		// The sessions are refreshed, so a caller in the middle of a step must begin its
		// transactions again.
		refreshHibernateSession();
		itemsToConvert = 0;
		itemsConverted = 0;
		// The resume step becomes this one, so a failure here resumes at it.
		persistResumeDetails.setResumeTableName(table);
		outputSession.doWork(new Work()
		{
			public void execute(Connection connection) throws SQLException
			{
				if (table != null && !commands.isEmpty())
				{
					Statement statement = connection.createStatement();
					try
					{
						itemsToConvert = commands.size();

						// Loop through queries such as drop index or create
						// index
						for (String sqlCommand : commands)
						{
							if (sqlCommand.contains(RECIPIENT_INDEX_CHECK)
									&& !recipientIndex)
							{
								// A skipped command still counts, so progress reaches the total.
								itemsConverted++;
								continue;
							}
							statement.execute(sqlCommand);
							log.info(sqlCommand);
							itemsConverted++;
							if (!ignoreUI)
							{
								updateUIStatus(table);
							}
						}
					}
					catch (Exception ex)
					{
						log.error(
								"Error while running index/trigger commands: ",
								ex);

						// store details for UI
						errorOccurred = true;
						lastError = ex;

						// store to start again from here
						writeOutResumeDetails();
					}
					// close out connection
					finally
					{
						if (connection != null)
							connection.commit();
						if (statement != null)
							statement.close();
					}

				}
			}
		});

		if (!ignoreUI)
		{
			updateUIStatus(table);
		}
	}

	private boolean checkForDBServer(String serverType)
	{
		String dbDriver = ASConfig.getCfg().getDBDriver();
		if (serverType.equals(dbDriver))
		{
			return true;
		}
		return false;
	}

	/**
	 * Only storage type "standard" converts the data store; a null type throws
	 * NullPointerException.
	 */
	private boolean checkForDataStoreConverstion()
	{
		String type = ASConfig.getCfg().getStorageType();
		if (type.equals("standard"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Writes the held rows when forced or when BATCHSIZE is reached, then clears them. Callers
	 * check jdbc for the outcome.
	 */
	private void checkForBatchUpdates(MigrationConstants.MigrationSteps tableName,
			boolean forceUpdate)
	{
		if (forceUpdate || sqlInsertObjects.size() >= BATCHSIZE)
		{
			// Insert updates
			log.info("Batch inserting " + sqlInsertObjects.size() + " "
					+ tableName + " records to db");
			executeJDBCBatch(sqlInsertObjects, tableName);
			log.info("Batch update complete");
			sqlInsertObjects.clear();
			// The rows handed over are counted as converted even if the batch failed or skipped
			// some of them.
			itemsConverted += rawObjectWrites;
			rawObjectWrites = 0;
		}
	}

	public synchronized IMigrationBridge getBridge()
	{
		return bridge;
	}

	public synchronized void setBridge(IMigrationBridge bridge)
	{
		this.bridge = bridge;
	}

}
