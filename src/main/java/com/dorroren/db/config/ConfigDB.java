/*
 * Prepares the configuration database at startup and keeps it up to date. The setup methods gather
 * the connection settings and merge them into the shared ConfigDbCreator from DbManagerSpringImpl.
 * They then wait until the database answers and run a schema update. finalizeSetup then records
 * the schema version and program build, and it fills a new database through prepopulateData when
 * no schemaVersion row exists yet. update replays per-version upgrade steps for an older stored
 * schema, while optimize and rewire act on the same Spring-managed DAO layer.
 */
package com.dorroren.db.config;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.DbInfoDaoImpl;
import com.dorroren.cfg.dao.interfaces.ConfigDbCreator;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.DbInfo;
import com.dorroren.cfg.model.enumerator.HibernatePropertiesKeyEnum;
import com.dorroren.db.SQLServer;
import com.dorroren.hibernate.OracleNamingStrategy;
import com.dorroren.hibernate.SpecialDB;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import org.hibernate.SessionFactory;

/**
 * Sets up, populates and upgrades the configuration database.
 */
public class ConfigDB {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(ConfigDB.class);



	/**
	 * Private so that getInstance is the only way to get the object.
	 */
	private ConfigDB() {	}

	/**
	 * Built when the class loads, so getInstance needs no locking.
	 */
	private static final ConfigDB m_instance = new ConfigDB();

	/**Get instant to use.
	 * @return instance*/
	public static ConfigDB getInstance() {
		return m_instance;
	}

	/**
	 * setup method sets up the configDB using the connection settings of the given config.
	 * 
	 * @param cfg
	 * @throws RetainConfigDataAccessException 
	 */
	public synchronized void setup(ASConfig cfg, boolean createInsteadOfUpdate) throws RetainConfigDataAccessException {

		// Get config info
		String dialect = SQLServer.getHibernateDialect(cfg.getConfDBDriver());
		String driverClass = cfg.getConfDBDriver();
		// The driver-specific suffix from SQLServer is appended to the configured URL, so the
		// creator receives the complete connection string.
		String dbURL = cfg.getConfDBURL() + SQLServer.getAdditionalURL(driverClass);
		String userName = cfg.getConfDBUser();
		String password = cfg.getConfDBPass();

		setup(driverClass, dialect, dbURL, userName, password, createInsteadOfUpdate); 
	}

	/**
	 * Configures the creator held by DbManagerSpringImpl rather than a new one, so each call adds
	 * its settings as merge properties on that same config schema.
	 */
	private synchronized ConfigDbCreator getConfigDBCreator(String driverClass, String dialect, String dbURL, String userName, String password) {
		ConfigDbCreator configDBCreator = DbManagerSpringImpl.getInstance().getConfigDbCreator();
		configDBCreator.getConfigSchema().addMergeProperty(HibernatePropertiesKeyEnum.DRIVER_CLASS, driverClass);
		configDBCreator.getConfigSchema().addMergeProperty(HibernatePropertiesKeyEnum.DIALECT, dialect);
		configDBCreator.getConfigSchema().addMergeProperty(HibernatePropertiesKeyEnum.URL, dbURL);
		configDBCreator.getConfigSchema().addMergeProperty(HibernatePropertiesKeyEnum.USERNAME, userName);
		configDBCreator.getConfigSchema().addMergeProperty(HibernatePropertiesKeyEnum.PASSWORD, password);

		// Only Oracle drivers get OracleNamingStrategy as a naming-strategy property; for other
		// drivers no such property is added here.
		if (SQLServer.getInstance().isOracle(driverClass)) {
			configDBCreator.getConfigSchema().addMergeProperty(HibernatePropertiesKeyEnum.NAMING_STRATEGY, OracleNamingStrategy.class.getCanonicalName());
		}
		return configDBCreator;
	}

	
	/**
	 * Main method to manage Schema.
	 * 
	 * @param driverClass - jdbc driver
	 * @param dialect - hibernate dialect
	 * @param dbURL - some jdbc url
	 * @param userName
	 * @param password
	 * @param alwaysClean - not used
	 */
	public synchronized void setup(String driverClass, String dialect, String dbURL, String userName, String password, boolean alwaysClean) throws RetainConfigDataAccessException {
		ConfigDbCreator configDBCreator = getConfigDBCreator(driverClass, dialect, dbURL, userName, password);

		//Start up loop
		int count = 0;
		// Allows up to three connection attempts. A failure at count 0 or 1 waits and retries, and
		// a failure at count 2 is rethrown, so there are at most two pauses of about 5 seconds
		// before giving up.
		while(count < 3) {
			try {
				// Any return value is discarded; only whether the call throws matters here.
				configDBCreator.doesDbExist();
				break;
			} catch (RetainConfigDataAccessException conao) {
				if(count >= 2) {
					throw(conao);
				}
				log.error("Error getting Connection - will retry up to 3 times", conao);
				// The class object serves only as a monitor for wait, which returns after at most
				// 5 seconds, or earlier if the thread is notified on that monitor.
				synchronized(ConfigDB.class) {
					try {
						ConfigDB.class.wait(5000);
						count++;
					} catch (InterruptedException ie) {
						//Restore interrupted state
						Thread.currentThread().interrupt();
						// An interrupt ends the retries and rethrows the original connection
						// error, with the interrupt flag set again.
						throw(conao);
					}
				}
			}
		}

		log.info("Update existing schema");
		// Reached only after a successful probe, since every failure path in the loop leaves by
		// throwing.
		configDBCreator.updateSchema();
	}

	/**
	 * A missing global schemaVersion row is taken as a new database, so initial data is filled in
	 * before the new row is saved. An existing row only has its value replaced.
	 */
	public void createOrSetDBSchemaVersion(String schema) throws RetainConfigDataAccessException {
		DbInfoDaoImpl dao = DbManagerSpringImpl.getInstance().getDbInfoDao();

		DbInfo info = dao.getGlobalByPropertyName("schemaVersion");
		if (null == info) {
			info = new DbInfo("schemaVersion", schema, 0 , 0, "0");
			prepopulateData();
		}
		// For an existing row, this overwrites the stored version with the given one.
		info.setPropertyValue(schema);
		dao.save(info);
	}

	/**
	 * set the schema version & program build in DB.
	 * Put data into db if config db is new.
	 * @param version
	 * @param schema
	 * @throws RetainConfigDataAccessException 
	 */
	public void finalizeSetup(String version, String schema) throws RetainConfigDataAccessException {
		DbInfoDaoImpl dao = DbManagerSpringImpl.getInstance().getDbInfoDao();

		createOrSetDBSchemaVersion(schema);

		// Stores the build version as programBuild, tied to this server's ID from the global
		// ASConfig.
		dao.createOrSet("programBuild", version, 0, ASConfig.getCfg().getServerID());
	}

	/**
	 * Fills a new config db with its initial data.
	 */
	private void prepopulateData() throws RetainConfigDataAccessException {
		log.info("Populating Modules");
		PopulateConfigDB.getInstance().modules(true);

		log.info("Populating dbinfo");
		PopulateConfigDB.getInstance().dbInfo();

		log.info("Populating group");
		PopulateConfigDB.getInstance().group();

		log.info("Populating aclrights");
		PopulateConfigDB.getInstance().aclRights();

		log.info("Populating languages");
		PopulateConfigDB.getInstance().language();

		log.info("Populating date time formats");
		PopulateConfigDB.getInstance().dateTime();

		log.info("Populating indexing");
		PopulateConfigDB.getInstance().handlersForIndexing();

		PopulateConfigDB.getInstance().indexingApps();

		log.info("initial population completed");
	}

	public synchronized void optimize(String DBDriver) throws RetainConfigDataAccessException {
		// get a hibernate session factory
		DbInfoDaoImpl dbinfo = DbManagerSpringImpl.getInstance().getDbInfoDao();

		// Any exception from getting the session factory or from SpecialDB is wrapped, so callers
		// see only RetainConfigDataAccessException.
		try {
			SessionFactory sf = dbinfo.getSessionFactory();
			SpecialDB specialDB = new SpecialDB(sf, DBDriver);
			specialDB.optimize(true, -1);
		} catch(Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
	}

	/**
	 * Reinitializes the shared DbManagerSpringImpl that the other methods get their DAOs and
	 * creator from.
	 */
	public synchronized void rewire() {
		DbManagerSpringImpl.getInstance().reinit();
	}

	/**
	 * update the config db with any new features
	 * @param storedVersion - schema version currently stored
	 */
	public void update(int storedVersion, String  driverClass, String  dialect, String  dbURL, String  dbUser, String  dbPass) {
		// Each step compares storedVersion with the version that introduced it, and the flags keep
		// a refresh from running twice in one call. For example, storedVersion 14 runs modules
		// (below 15), then the ACL refresh (below 18), skips the later module passes, runs setup
		// for the report tables (below 20) and skips the ACL step below 21. storedVersion 20 runs
		// only the ACL refresh.
		boolean didModule = false;
		boolean didACL = false;

		if(storedVersion < 15 && !didModule) {
			log.info("Add groupwise and exchange modules... ");
			PopulateConfigDB.getInstance().modules(false);
			didModule = true;
		}

		if(storedVersion < 18) {
			if (!didACL) {
				log.info("Refresh acl rights");
				PopulateConfigDB.getInstance().aclRights();
				didACL = true;
			}

			if (!didModule) {
				log.info("New modules");
				PopulateConfigDB.getInstance().modules(false);
				didModule = true;
			}
		}

		if(storedVersion < 19 && !didModule) {
			log.info("New modules");
			PopulateConfigDB.getInstance().modules(false);
			didModule = true;
		}

		/**
		 * Tables for reports
		 */
		if (storedVersion < 20) {
			log.info("New db tables for report");
			// Goes through the full setup path with the given settings, so the connection probe
			// and schema update also add the report tables.
			setup(driverClass, dialect, dbURL, dbUser, dbPass, false);
		}


		if (storedVersion < 21 && !didACL) {
			log.info("New aclrights...");
			PopulateConfigDB.getInstance().aclRights();
			didModule = true;
		}

	}
}
