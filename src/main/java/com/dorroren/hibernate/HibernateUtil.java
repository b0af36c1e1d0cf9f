/*
 * Builds Hibernate Configurations and SessionFactories from database settings and checks, updates
 * or exports the schema. getSessionFactory runs the full chain: register the JDBC driver, test a
 * raw connection, build or accept a Configuration, then build the factory. With caching on, it
 * stores the factory and its Configuration in static fields shared by every caller, guarded by the
 * class lock. After destroySessionFactoryPermanently sets the closed flag, any request that finds
 * no cached factory throws, and none is ever cached again. The schema helpers wrap Hibernate's
 * validator, updater and exporter and turn their failures into log output or
 * RetainMessageDataAccessException.
 */
package com.dorroren.hibernate;

import com.dorroren.cfg.dao.RetainMessageDataAccessException;
import com.dorroren.dao.Audit;
import com.dorroren.dao.AuditProperty;
import com.dorroren.dao.DBInfo;
import com.dorroren.dao.Email;
import com.dorroren.dao.EmailProperty;
import com.dorroren.dao.LegacyDocument;
import com.dorroren.dao.Node;
import com.dorroren.dao.Partition;
import com.dorroren.dao.RecipProperty;
import com.dorroren.dao.Recipients;
import com.dorroren.dao.social.Document;
import com.dorroren.dao.social.Folder;
import com.dorroren.dao.social.LegacyID;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.MessageAttachment;
import com.dorroren.dao.social.MessageProperty;
import com.dorroren.dao.social.MessageRecipient;
import com.dorroren.dao.social.MessageTag;
import com.dorroren.dao.social.Name;
import com.dorroren.dao.social.Recipient;
import com.dorroren.dao.social.TagDef;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.dao.social.Value;
import com.dorroren.datastore.model.DataStoreContainer;
import com.dorroren.datastore.model.DataStoreReference;
import com.dorroren.db.JDBCUtils;
import com.dorroren.db.SQLServer;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hibernate.tool.hbm2ddl.SchemaValidator;

/**
 * Hibernate Utility class with a convenient method to get Session Factory
 * object.
 * 
 */
public final class HibernateUtil {

	private HibernateUtil() {
	}

	/**
	 * Process-wide cached factory. It is only written by getSessionFactory with cacheMe true and
	 * by destroySessionFactoryPermanently, both under the class lock.
	 */
	private static SessionFactory sessionFactory = null;

	private final static MNLogger log = MNLoggerImpl
			.getMNLogger(HibernateUtil.class);

	/**
	 * Both ASConfig overloads pass a null Configuration and caching on, so they share and return
	 * the same cached factory.
	 */
	public static SessionFactory getSessionFactory(ASConfig cfg)
			throws RetainMessageDataAccessException {
		return getSessionFactory(cfg.getDBDriver(), cfg.getDBURL(),
				cfg.getDBUser(), cfg.getDBPass(), null, true);
	}

	public static SessionFactory getSessionFactoryForType(ASConfig cfg)
			throws RetainMessageDataAccessException {

		return getSessionFactory(cfg.getDBDriver(), cfg.getDBURL(),
				cfg.getDBUser(), cfg.getDBPass(), null, true);
	}

	/**
	 * Configuration that built the cached factory; it stays null until a cached build succeeds.
	 */
	private static Configuration hibcfg = null;

	/**
	 * One-way flag: it is set only by destroySessionFactoryPermanently and never cleared.
	 */
	private static volatile boolean sessionFactoryIsClosed = false;

	/**
	 * With cacheMe false, each call builds and returns a new factory that the caller owns and must
	 * close. The connection test and driver registration run only when no cached factory is
	 * reused.
	 */
	public static synchronized SessionFactory getSessionFactory(
			String DBDriver, String DBURL, String DBUser, String DBPass,
			Configuration hibercfg, boolean cacheMe)
			throws RetainMessageDataAccessException {

		Configuration hibernateConfig = hibercfg;

		SessionFactory localSessionFactory = null;

		if (cacheMe)
			localSessionFactory = sessionFactory;

		if (localSessionFactory == null) {

			// Checked only after a cache miss. Because destroy also clears the cached factory,
			// every call after destroy ends here.
			if (sessionFactoryIsClosed)
				throw new RetainMessageDataAccessException(
						"Session Factory is closed - attempt to access will be denied");

			log.info("Getting SessionFactory...");
			
			registerJDBC(DBDriver);
			// URLs in the log4jdbc form need the spy driver loaded first. If it is missing, only
			// the stack trace is printed and setup continues.
			if (DBURL.startsWith("jdbc:log4jdbc:"))
				try {
					Class.forName("net.sf.log4jdbc.DriverSpy");
				} catch (ClassNotFoundException e1) {
					e1.printStackTrace();
				}
			// Driver-specific suffix from SQLServer is appended before both the connection test
			// and the Hibernate URL.
			String dbURLComplete = DBURL
					+ SQLServer.getAdditionalURL(DBDriver);
			boolean goodConnection = tryConnection(dbURLComplete, DBUser,
					DBPass);

			// Fails fast before any Hibernate work if a plain JDBC connection cannot be opened.
			if (goodConnection == false) {
				sessionFactory = null;
				throw new RetainMessageDataAccessException(
						"Failure to acquire Enterprise DB Connection");
			}

			try {
				if (hibernateConfig == null) {
					
					// Default configuration maps both legacy and 3x table groups, unlike
					// generateConfigration(ASConfig), which leaves legacy tables out.
					hibernateConfig = generateConfiguration(new HibernateSFConfiguration(DBDriver, DBUser, DBPass, dbURLComplete, true, true));
				}
				
				localSessionFactory = hibernateConfig.buildSessionFactory();

				// The Configuration and factory are cached together so that getHibcfg matches the
				// factory in use.
				if (cacheMe) {
					hibcfg = hibernateConfig;
					sessionFactory = localSessionFactory;
				}
			} catch (RuntimeException hex) {
				ErrorHandle
						.reportError("Initial SessionFactory creation failed.",
								hex);
				// On a build failure the cache is cleared when caching is on. Under the lock, a
				// cached factory would already have been returned, so this close normally finds
				// nothing to close.
				try {
					if (cacheMe && sessionFactory != null)
						sessionFactory.close();
				} catch (Exception e) {
					log.error("attempt to close sessionfactory failed "
							+ e.getMessage());
				}
				if (cacheMe)
					sessionFactory = null;
				throw new RetainMessageDataAccessException(hex.getMessage());
			}
		}

		return localSessionFactory;
	}

	/**
	 * Validation runs first; an update is attempted only on a mismatch and only when
	 * DONT_UPDATE_SCHEMA is off. A null or empty failure list counts as success. Otherwise each
	 * failure is reported and the method throws.
	 */
	public static void checkAndUpdateSchema(Configuration hibernateConfig)
			throws RetainMessageDataAccessException {
		boolean isGoodSchema = validateSchema(hibernateConfig);

		if (!isGoodSchema && !EngineGlobals.DONT_UPDATE_SCHEMA) {
			List<Exception> failures = updateSchema(hibernateConfig);
			if (failures == null || failures.size() <= 0) {
				log
						.info("SCHEMA UPDATE SUCCESS: Update of schema completed successfully");
			} else {
				log
						.error("SCHEMA UPDATE FAILURE: Something went wrong during Schema Update - contact tech support immediately");
				for (int i = 0; i < failures.size(); i++) {
					ErrorHandle.reportError("SchemaUpdate", failures.get(i));
				}
				throw new RetainMessageDataAccessException(
						"Cannot obtain SessionFactory - bad schema");
			}
		}
	}

	/**
	 * Returns true only if SchemaValidator finds no mismatch. A HibernateException becomes false
	 * plus an explanatory log, and other runtime exceptions propagate.
	 */
	public static boolean validateSchema(Configuration hibernateConfig) {

		boolean result = false;
		log.info("Validating DB Schema...");
		try {
			SchemaValidator sv = new SchemaValidator(hibernateConfig);
			sv.validate();
			// if we get here, result was true -- successful validation
			result = true;
		} catch (HibernateException e) {
			log
					.info("NOTE: If you are first installing the product, against an empty database, the following is NORMAL");
			log
					.info("   and can be completely ignored, assuming the schema update completes successfully below.");
			log.info(" ");
			log
					.info("SCHEMA MISMATCH: The Schema of your database is apparently out of synchronization with ");
			log.info("   the Application.");
			log.info("We will attempt to correct this. Under certain circumstances,");
			log
					.info("This could take a long time -- especially if your SQL Server is poorly tuned");
			log.info("============THIS IS NORMAL!============");
			log
					.info("Do NOT turn off the web application or SQL Server during this time or damage may be caused");
			log
					.info("(more likely you'll have to restart the update process from the beginning)");
			log.info("Below is a short report of at least one mismatch: ");
			log.info(ErrorHandle.exceptionToString(e));
		}

		return result;
	}

	/**
	 * Returns an empty or null list on success, as SchemaUpdate.getExceptions gives it. A
	 * HibernateException thrown by the update itself comes back as a one-element list instead of
	 * propagating.
	 */
	public static List<Exception> updateSchema(Configuration hibernateConfig) {
		log.info("SCHEMA UPDATE: Updating DB Schema...");
		SchemaUpdate su = null;
		try {
			su = new SchemaUpdate(hibernateConfig);

			// don't print the script, do update the schema
			su.execute(false, true);
		} catch (HibernateException e) {
			log.error("SCHEMA UPDATE: ERROR while updating schema...");
			log.info(ErrorHandle.exceptionToString(e));
			List<Exception> failed = new LinkedList<Exception>();
			failed.add(e);
			return failed;
		}
		List<Exception> exceptions = (su == null) ? new LinkedList<Exception>()
				: su.getExceptions();
		return exceptions;
	}

	/**
	 * Passes console and execute straight to SchemaExport.create, and wraps runtime failures in
	 * the checked exception.
	 */
	public static void createSchema(Configuration hibernateConfig,
			boolean console, boolean execute)
			throws RetainMessageDataAccessException {
		try {
			SchemaExport schemaExport = new SchemaExport(hibernateConfig);
			schemaExport.create(console, execute);
		} catch (RuntimeException e) {
			throw new RetainMessageDataAccessException(e);
		}

	}

	/**
	 * Appends the driver-specific URL suffix here itself and requests 3x tables only, with no
	 * legacy tables.
	 */
	public static Configuration generateConfigration(ASConfig cfg)
			throws RetainMessageDataAccessException {
		String DBURL = cfg.getDBURL();
		String DBDriver = cfg.getDBDriver();
		DBURL = DBURL + SQLServer.getAdditionalURL(DBDriver);

		return generateConfiguration(new HibernateSFConfiguration(cfg
				.getDBDriver(), cfg.getDBUser(), cfg.getDBPass(), DBURL, false,
				true));
	}
	

	/**
	 * The naming strategy must be installed before configure() and addClass, because mappings are
	 * bound with the strategy active when they are added. The settings in the
	 * /config/hibernate.cfg.xml resource are then overridden by the connection properties set
	 * afterwards.
	 */
	static public Configuration generateConfiguration(HibernateSFConfiguration base)
			throws RetainMessageDataAccessException {
		Configuration hcfg = new Configuration();

		hcfg = SQLServer.getInstance().setNamingStategy(hcfg,
				base.getDbDriver());

		hcfg.configure("/config/hibernate.cfg.xml");
		
		// These four mappings are added whatever the flags say.
		hcfg.addClass(DBInfo.class).addClass(Audit.class).addClass(
				AuditProperty.class).addClass(Partition.class);
		
		if (base.isLegacyTables()) {
			hcfg.addClass(Node.class)
					.addClass(Email.class)
					.addClass(EmailProperty.class)
					.addClass(LegacyDocument.class)
			        .addClass(RecipProperty.class).addClass(Recipients.class);
		}

		if (base.isTables3x()) {

			hcfg.addClass(DataStoreReference.class).addClass(
					DataStoreContainer.class).addClass(Message.class)
					.addClass(MessageRecipient.class).addClass(Recipient.class)
					.addClass(Value.class).addClass(Name.class).addClass(
							MessageProperty.class).addClass(
							MessageAttachment.class).addClass(Document.class)
					.addClass(LegacyID.class).addClass(UUIDMapping.class)
					.addClass(Folder.class).addClass(MessageTag.class)
					.addClass(TagDef.class).addResource(
							"com/dorroren/dao/social/PubFolder.hbm.xml").addResource(
							"com/dorroren/dao/social/PubParentMessage.hbm.xml");
		}

		

		hcfg
				.setProperty("hibernate.connection.driver_class",
						base.getDbDriver()).setProperty("hibernate.log.level",
						"WARNING").setProperty("hibernate.connection.url",
						base.getDbURL()).setProperty(
						"hibernate.connection.username", base.getDbUser())
				.setProperty("hibernate.connection.password", base.getDbPass());

		// Disables Hibernate's automatic DDL; schema changes happen only through the explicit
		// helpers above.
		hcfg.setProperty("hbm2ddl.auto", "none");

		log.debug("Mapping set. DBDriver: " + base.getDbDriver());

		// Dialect is chosen from the driver class name by SQLServer.
		hcfg.setProperty("hibernate.dialect", SQLServer.getHibernateDialect(
				base.getDbDriver(), true));
		return hcfg;
	}

	/**
	 * Loads the driver class and instantiates it. Any failure is logged and rethrown as
	 * RetainMessageDataAccessException with the cause's message appended.
	 */
	private static void registerJDBC(String DBDriver)
			throws RetainMessageDataAccessException {
		try {

			Class clazz = EngineGlobals.getClassForName(DBDriver);
			clazz.newInstance(); // REGISTER THE JDBC DRIVER
		} catch (IllegalAccessException ex) {
			log.error("Error on instantiating JDBC driver class!", ex);
			throw new RetainMessageDataAccessException(
					"Error on instantiating JDBC driver class!"
							+ ex.getMessage());
		} catch (InstantiationException ex) {
			log.error("Error on instantiating JDBC driver class!", ex);
			throw new RetainMessageDataAccessException(
					"Error on instantiating JDBC driver class!"
							+ ex.getMessage());
		} catch (Exception ex) {
			log.error("Error on instantiating JDBC driver class!", ex);
			throw new RetainMessageDataAccessException(
					"Error on instantiating JDBC driver class!"
							+ ex.getMessage());
		}
	}

	/**
	 * Opens and closes a single connection to prove the URL and credentials work. It returns false
	 * on SQLException, after logging the URL and user but not the password. The finally block
	 * passes the connection to JDBCUtils.close even on the early return, when it is still null.
	 */
	private static boolean tryConnection(String dbURL, String DBUser,
			String DBPass) {
		Connection conTest = null;
		boolean result = false;
		try {
			try { // TRY GETTING A CONNECTION
				// to the database
				if (log.isTraceEnabled())
					log.trace("dbURL: " + dbURL + " DBUser: " + DBUser);
				conTest = DriverManager.getConnection(dbURL, DBUser, DBPass);

				if (log.isDebugEnabled())
					log.debug("got connection :" + conTest);
			} catch (SQLException ex) {
				log.error("dbURL: " + dbURL + " DBUser: " + DBUser);
				log.error("Error on getting JDBC connection: "
						+ ErrorHandle.exceptionToString(ex));
				result = false;
				return result;
			}
			result = true;
		} finally {
			JDBCUtils.close(conTest);
		}
		return result;
	}

	/**
	 * Synchronized so readers see the Configuration stored together with the cached factory.
	 */
	public static synchronized Configuration getHibcfg() {
		return hibcfg;
	}

	/**
	 * Call this to permanently destroy the session factory. It will not be
	 * needed after this and when this is called, other instances that try to
	 * use getSessionFactory() will just bomb.
	 * 
	 */
	public static synchronized void destroySessionFactoryPermanently() {
		// The flag is set before the close, so any later getSessionFactory call fails even if
		// closing throws.
		sessionFactoryIsClosed = true;
		if (sessionFactory != null) {
			log.warn("Destroying Storage Hibernate Session Factory...");
			sessionFactory.close();
			sessionFactory = null;

		}
	}

	/**
	 * Sets the server-home system property, then builds a full configuration with legacy and 3x
	 * tables for the given driver class. SchemaExport.create(true, false) prints the DDL, or
	 * writes it to exportFile when one is given, without executing it, so no database connection
	 * is opened.
	 */
	public static void printSQLToConsole(String SQLClass, String retainRoot,
			File exportFile) throws RetainMessageDataAccessException {
		System.setProperty("retain.server.home", retainRoot);
		Configuration mhibcfg = HibernateUtil.generateConfiguration(new HibernateSFConfiguration(SQLClass, "dbUser", "dbPass", "dbURL", true,true));
		SchemaExport se = new SchemaExport(mhibcfg);
		if (exportFile != null)
			se.setOutputFile(exportFile.getAbsolutePath());
		se.create(true, false);		
	}

	public static void main(String[] args)
			throws RetainMessageDataAccessException {

		printSQLToConsole("com.microsoft.sqlserver.jdbc.SQLServerDriver",
				"C:\\retainsvn\\trunk\\retainserver\\web", null);
	}

}
