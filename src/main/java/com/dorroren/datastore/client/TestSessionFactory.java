/*
 * Keeps one Hibernate SessionFactory for the process and supplies the Hibernate setup around it.
 * getSessionFactory loads the JDBC driver, opens a test connection, builds the factory from a
 * supplied or freshly generated Configuration, and caches both. destroySessionFactoryPermanently
 * closes the factory and blocks any later build. The schema helpers do not touch the cache:
 * checkAndUpdateSchema validates the mapped tables and, unless updates are disabled, runs an
 * update and throws if it reported errors. The cached factory and configuration are static and
 * accessed through synchronized methods.
 */
package com.dorroren.datastore.client;

import com.dorroren.cfg.dao.RetainMessageDataAccessException;
import com.dorroren.dao.Partition;
import com.dorroren.datastore.model.DataStoreContainer;
import com.dorroren.datastore.model.DataStoreReference;
import com.dorroren.db.JDBCUtils;
import com.dorroren.db.SQLServer;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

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

public final class TestSessionFactory {

	private TestSessionFactory(){}

	private static SessionFactory sessionFactory = null;


	private static final MNLogger log = MNLoggerImpl.getMNLogger(TestSessionFactory.class);
	private static Configuration hibcfg = null;
	
	// Set once the session factory has been destroyed permanently.
	private static volatile boolean sessionFactoryIsClosed = false;
	

	/**
	 * The arguments are used only when nothing is cached; once a factory exists it is returned
	 * whatever is passed.
	 */
	public static synchronized SessionFactory getSessionFactory( String DBDriver, String DBURL, String DBUser, String DBPass, Configuration hibercfg) throws RetainMessageDataAccessException {

		Configuration hibernateConfig = hibercfg;
		SessionFactory localSessionFactory = sessionFactory;

		if (localSessionFactory == null ) {

			// This is checked before any connection work, so after permanent destruction callers
			// get an exception instead of a new factory.
			if ( sessionFactoryIsClosed) {
				throw new RetainMessageDataAccessException("Session Factory is closed - attempt to access will be denied");
			}
			log.info("Getting SessionFactory...");

			registerJDBC( DBDriver);

			// The URL gets a driver-specific suffix from SQLServer. That suffixed form is used for
			// the connection test and for a generated Configuration, but not for one passed in.
			String dbURL = DBURL + SQLServer.getAdditionalURL( DBDriver);

			boolean goodConnection = tryConnection( dbURL, DBUser, DBPass);

			// A failed test leaves nothing cached, so a later call starts over.
			if ( !goodConnection){
				sessionFactory = null;
				throw new RetainMessageDataAccessException("Failure to acquire Enterprise DB Connection");
			}

			try {
				if ( hibernateConfig == null){
					hibernateConfig	= generateConfiguration( DBDriver, DBUser, DBPass, dbURL);
				}
				localSessionFactory = hibernateConfig.buildSessionFactory();

				// Keep a hold of the hibcfg for later.
				hibcfg = hibernateConfig;
				sessionFactory = localSessionFactory;


			}
			catch ( RuntimeException hex) {
				// A RuntimeException from generating or building is reported and rethrown as a
				// RetainMessageDataAccessException that carries only its message, and
				// sessionFactory is left null.
				ErrorHandle.reportError("Initial SessionFactory creation failed.", hex);
				// Cleanup Hibernate caches.
				try {
					if (sessionFactory != null) {
						sessionFactory.close();
					}
				} catch (Exception e) {
					log.error("attempt to close sessionfactory failed " + e.getMessage());
				}
				sessionFactory = null;

				throw new RetainMessageDataAccessException( hex.getMessage());
			}

		}
		return localSessionFactory;
	}

	public static void checkAndUpdateSchema( Configuration hibernateConfig) throws RetainMessageDataAccessException{

		// A valid schema returns at once. A mismatch with EngineGlobals.DONT_UPDATE_SCHEMA set
		// returns without changes. Otherwise the update runs, and any collected exception is
		// reported and followed by a thrown RetainMessageDataAccessException.
		boolean isGoodSchema = validateSchema( hibernateConfig);

		if ( !isGoodSchema){

			if (EngineGlobals.DONT_UPDATE_SCHEMA) {
				return;
			}

			List<Exception> q = updateSchema(hibernateConfig);

			if ( q != null && q.size() > 0){

				log.error("SCHEMA UPDATE FAILURE: Something went wrong during Schema Update - contact tech support immediately");

				for ( int i=0; i<q.size(); i++){

					ErrorHandle.reportError("SchemaUpdate", q.get(i));
				}

				throw new RetainMessageDataAccessException("Cannot obtain SessionFactory - bad schema");
			}


			log.info("SCHEMA UPDATE SUCCESS: Update of schema completed successfully");

		}
	}

	public static boolean validateSchema( Configuration hibernateConfig) {
		// Returns true only when SchemaValidator finishes. A HibernateException is logged with an
		// explanatory banner and yields false, while other exceptions propagate.
		boolean result = false;
		log.info("Validating DB Schema...");
		try {
			SchemaValidator sv = new SchemaValidator(hibernateConfig);
			sv.validate();
			result = true;
		} catch (HibernateException e) {

			log.info("NOTE: If you are first installing Retain, against an empty database, the following is NORMAL");
			log.info("   and can be completely ignored, assuming the schema update completes successfully below.");
			log.info(" ");
			log.info("SCHEMA MISMATCH: The Schema of your database is apparently out of synchronization with ");
			log.info("   the Application.");
			log.info("We will attempt to correct this. Under certain circumstances,");
			log.info("This could take a long time -- especially if your SQL Server is poorly tuned");
			log.info("============THIS IS NORMAL!============");
			log.info("Do NOT turn off the web application or SQL Server during this time or damage may be caused");
			log.info("(more likely you'll have to restart the update process from the beginning)");
			log.info("Below is a short report of at least one mismatch: ");
			log.info(ErrorHandle.exceptionToString(e));
		}



		return result;
	}

	public static List<Exception> updateSchema( Configuration hibernateConfig){

		log.info("SCHEMA UPDATE: Updating DB Schema...");
		SchemaUpdate su = null;
		try {
			su = new SchemaUpdate(hibernateConfig);
			// execute(false, true) skips printing the script and applies the changes to the
			// database.
			su.execute(false, true);
		} catch ( HibernateException e){

			log.error("SCHEMA UPDATE: ERROR while updating schema...");

			log.info( ErrorHandle.exceptionToString( e));
			// A thrown HibernateException is returned as a one-element list, so callers handle it
			// like the errors SchemaUpdate collects itself.
			List<Exception> failed = new LinkedList<Exception>();
			failed.add( e);
			return failed;
		}

		// Otherwise the result is whatever SchemaUpdate collected, and checkAndUpdateSchema treats
		// an empty list as success.
		List<Exception> r = su == null ? new LinkedList<Exception>() : su.getExceptions();

		return r;
	}

	public static void createSchema( Configuration hibernateConfig, boolean console, boolean execute) throws RetainMessageDataAccessException{

		SchemaExport schemaExport;
		try {

			schemaExport = new SchemaExport(hibernateConfig);
			// create(console, execute) prints the DDL when console is true and runs it against the
			// database when execute is true. Any RuntimeException is wrapped.
			schemaExport.create(console, execute);

		} catch ( RuntimeException e){

			throw new RetainMessageDataAccessException(e);
		}
	}


	public static Configuration generateConfiguration(String DBDriver, String DBUser, String DBPass, String dbURL) throws RetainMessageDataAccessException
	{
		Configuration hcfg = new Configuration();		
		
		// The naming strategy is set before the XML configuration and the mapped classes are read
		// in.
		hcfg = SQLServer.getInstance().setNamingStategy( hcfg, DBDriver); 
		
		hcfg.configure("/config/hibernate.cfg.xml");

		hcfg.addClass( Partition.class)
		.addClass( DataStoreReference.class)
		.addClass(DataStoreContainer.class);
		
		//............................................................
		// Set the overrides 
		//............................................................
		hcfg.setProperty("hibernate.connection.driver_class", DBDriver)
		.setProperty("hibernate.log.level", "WARNING")
		.setProperty("hibernate.connection.url", dbURL)
		.setProperty("hibernate.connection.username", DBUser)
		.setProperty("hibernate.connection.password", DBPass);

		// The connection settings above are applied after configure, so they replace any values
		// from the XML file. hbm2ddl.auto is set to none, and the dialect is picked from the
		// driver.
		hcfg.setProperty( "hbm2ddl.auto", "none");
		log.debug( "Mapping set. DBDriver: " + DBDriver);
		hcfg.setProperty("hibernate.dialect", SQLServer.getHibernateDialect( DBDriver, true));

		return hcfg;
	}


	private static void registerJDBC( String DBDriver ) throws  RetainMessageDataAccessException {

		Class clazz = null;
		try {
			// Loads the driver class through EngineGlobals and creates one instance. Only access
			// and instantiation failures are logged and converted to
			// RetainMessageDataAccessException.
			clazz = EngineGlobals.getClassForName( DBDriver);
			clazz.newInstance();
		} catch (IllegalAccessException ex) {
			log.error("Error on instantiating JDBC driver class!",ex);
			throw new RetainMessageDataAccessException("Error on instantiating JDBC driver class!"+ex.getMessage());
		} catch (InstantiationException ex) {
			log.error("Error on instantiating JDBC driver class!",ex);
			throw new RetainMessageDataAccessException("Error on instantiating JDBC driver class!"+ex.getMessage());
		}

	}

	private static boolean tryConnection(String dbURL, String DBUser, String DBPass) {
		Connection conTest=null;
		boolean result = false;
		// Opens one connection purely as a probe and closes it in finally. The result is true only
		// if getConnection returned, and a failure logs the URL and user but not the password.
		try {
			if (log.isTraceEnabled()) {
				log.trace("dbURL: "+dbURL+" DBUser: "+DBUser);
			}
			conTest = DriverManager.getConnection(dbURL, DBUser, DBPass);
			if (log.isDebugEnabled()) {
				log.debug("got connection :"+conTest);
			}
			result = true;
		} catch (SQLException ex) {
			log.error("dbURL: "+dbURL+" DBUser: "+DBUser);
			log.error("Error on getting JDBC connection: "+ErrorHandle.exceptionToString(ex));
			result = false;
		} finally{
			JDBCUtils.close( conTest);
		}
		return result;
	}

	/**
	 * The hibernate configuration is held statically. Provide a way to allow access
	 * to it externally.
	 * @return the hibernate configuration used to build the session factory, or null if none was built
	 */
	public static synchronized Configuration getHibcfg() {
		return hibcfg;
	}

	/**
	 * Use in cases where you would like to permanently close the session factory. In this case,
	 * no one will be able to get it again.
	 * 
	 */
	public static synchronized void destroySessionFactoryPermanently(){

		// When no factory is cached this does nothing and leaves the closed flag unset, so a later
		// getSessionFactory can still build one.
		if (sessionFactory != null) {
			log.warn("Destroying Storage Hibernate Session Factory...");
			sessionFactory.close();
			sessionFactoryIsClosed = true;
			sessionFactory = null;
		}
	}
}
