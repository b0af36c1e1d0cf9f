/*
 * Copies configuration data from a source Derby database into a new configuration database
 * described by MigrateDBParams, and can separately rewrite the ASConfig file to point at that
 * target. migrate() initializes a DerbyEngine, opens the shared derbyConnection and hands the
 * target connection settings to RetainDataSourcePostProcessor. It then runs migrate2(), which
 * creates the target schema, seeds reference data and copies each table group in its own
 * transaction. Every migrate* helper reads through derbyConnection and writes through DAOs from
 * DbManagerSpringImpl, in a fixed order because users look up groups saved earlier. Any exception
 * is logged and makes migrate() return false, and the Derby connection and engine are shut down
 * either way.
 */
package com.dorroren.migrate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.AddressBookDaoImpl;
import com.dorroren.cfg.dao.hibernate.CommentDaoImpl;
import com.dorroren.cfg.dao.hibernate.DLDaoImpl;
import com.dorroren.cfg.dao.hibernate.DbInfoDaoImpl;
import com.dorroren.cfg.dao.hibernate.DomainDaoImpl;
import com.dorroren.cfg.dao.hibernate.EngineDaoImpl;
import com.dorroren.cfg.dao.hibernate.GroupBaseDaoImpl;
import com.dorroren.cfg.dao.hibernate.GroupMemberDaoImpl;
import com.dorroren.cfg.dao.hibernate.ITransactionHolder;
import com.dorroren.cfg.dao.hibernate.JobDaoImpl;
import com.dorroren.cfg.dao.hibernate.JobMemberDaoImpl;
import com.dorroren.cfg.dao.hibernate.JobOptionDaoImpl;
import com.dorroren.cfg.dao.hibernate.PostOfficeDaoImpl;
import com.dorroren.cfg.dao.hibernate.ProfileDaoImpl;
import com.dorroren.cfg.dao.hibernate.ScheduleDaoImpl;
import com.dorroren.cfg.dao.hibernate.ScheduleOptionDaoImpl;
import com.dorroren.cfg.dao.hibernate.TransactionHolder;
import com.dorroren.cfg.dao.hibernate.UIDBaseDaoImpl;
import com.dorroren.cfg.dao.hibernate.UserDaoImpl;
import com.dorroren.cfg.dao.hibernate.UserSqlDaoImpl;
import com.dorroren.cfg.dao.hibernate.UserUIDDaoImpl;
import com.dorroren.cfg.dao.hibernate.WorkerBaseDaoImpl;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.dao.interfaces.RetainDataSourcePostProcessor;
import com.dorroren.cfg.model.AddressBook;
import com.dorroren.cfg.model.ApplicationUID;
import com.dorroren.cfg.model.Comment;
import com.dorroren.cfg.model.DL;
import com.dorroren.cfg.model.Domain;
import com.dorroren.cfg.model.Engine;
import com.dorroren.cfg.model.GroupBase;
import com.dorroren.cfg.model.GroupMember;
import com.dorroren.cfg.model.InternalUID;
import com.dorroren.cfg.model.Job;
import com.dorroren.cfg.model.JobMember;
import com.dorroren.cfg.model.JobOption;
import com.dorroren.cfg.model.PostOffice;
import com.dorroren.cfg.model.Profile;
import com.dorroren.cfg.model.Schedule;
import com.dorroren.cfg.model.ScheduleOption;
import com.dorroren.cfg.model.UIDBase;
import com.dorroren.cfg.model.User;
import com.dorroren.cfg.model.UserSql;
import com.dorroren.cfg.model.UserUID;
import com.dorroren.cfg.model.WorkerBase;
import com.dorroren.cfg.model.WorkerOption;
import com.dorroren.cfg.model.enumerator.AddressBookSystemTypes;
import com.dorroren.cfg.model.enumerator.MessagingSystemTypes;
import com.dorroren.cfg.model.enumerator.UIDTypes;
import com.dorroren.db.JDBCUtils;
import com.dorroren.db.SQLServer;
import com.dorroren.db.config.ConfigDB;
import com.dorroren.db.config.PopulateConfigDB;
import com.dorroren.engine.standard.ArchiveFile;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.Base64;
import com.dorroren.utils.DMS;
import com.dorroren.utils.StringUtils;
import com.pelvidex.cfg.ASConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MigrateDB {
	
	/**
	 * Written as the LuceneVersion value in migrateDBInfo, before any source rows are copied.
	 */
	private static final String OLD_LUCENE_MIGRATION = "2400";

	/**
	 * Connection to the source Derby database, set by turnOnDerby and read by every migrate*
	 * helper. It stays null until migrate() runs, so the private readers only work inside
	 * migrate(); it is closed in migrate's finally block.
	 */
	private Connection derbyConnection;
	
	/**
	 * Immutable holder for the target database's JDBC settings, the server id stamped on migrated
	 * DBInfo rows, the Derby location and the ASConfig path. Nothing is validated here; getFile
	 * rejects a null config path only when updatecfg runs.
	 */
	public static class MigrateDBParams {
		private final String driverClass;
		private final String dburl;
		private final String dbuser;
		private final String dbpassword;
		private final String serverid;
		private final String derbyPath;
		private final String configPath;
	
		public MigrateDBParams(String driverClass, String dburl, String dbuser, String dbpassword, 
				String serverid, String derbyPath, String configPath) {
			this.derbyPath=derbyPath;
			this.serverid=serverid;
			this.driverClass=driverClass; this.dburl=dburl; this.dbuser=dbuser; this.dbpassword=dbpassword;
			this.configPath = configPath;
		}
		/**
		 * Builds the key set passed to RetainDataSourcePostProcessor in setupWiring. Properties is
		 * a Hashtable, so put throws NullPointerException if any of the four values is null.
		 */
		public Properties getDBProperties() {
			Properties props = new Properties();
			props.put("db.url", getDburl());
			props.put("db.user", getDbuser());
			props.put("db.pass", getDbpassword());
			props.put("db.class",getDriverClass());								
			return props;
		}
		public String getDriverClass() {
			return driverClass;
		}
		public String getDburl() {
			return dburl;
		}
		public String getDbuser() {
			return dbuser;
		}
		public String getDbpassword() {
			return dbpassword;
		}
		public String getServerid() {
			return serverid;
		}
		public String getDerbyPath() {
			return derbyPath;
		}
		public String getConfigPath() {
			return configPath;
		}
		/**
		 * Masks a non-null password as "****" so the result can be logged; a null password prints
		 * as null. Each field appears on its own line, with a separator before the first.
		 */
		@Override
		public String toString() {
			String lp=System.getProperty("line.separator");
			return lp + "ASConfigPath=" + configPath +
				lp + "dbpassword=" + (dbpassword == null ? null : "****") +
				lp + "dbuser=" + dbuser +
				lp + "dburl=" + dburl +
				lp + "derbyPath=" + derbyPath +
				lp + "driverClass=" + driverClass +
				lp + "serverID=" + serverid + lp;
		}
	}
	
	/**
	 * Fixed at construction; every step reads its connection settings and server id from here.
	 */
	private final MigrateDBParams params;

	
	
	public MigrateDB(MigrateDBParams params) {
		
		this.params=params;
		
	}

	public MigrateDBParams getParams() {
		return params;
	}
	
	/**
	 * Opens a new connection on each call to the Derby network server on localhost port 1527;
	 * create=true has Derby create the database if it does not exist instead of failing.
	 */
	public static Connection getDerbyConnection() throws SQLException 
	{
		return DriverManager.getConnection("jdbc:derby://localhost:1527/RetainDB;create=true","admin","<derby-password>");
	}
	
	/**
	 * Initializes the engine with this instance before requesting the connection; migrate checks
	 * the result for null afterwards.
	 */
	private void turnOnDerby() throws SQLException {
		new DerbyEngine().init(this);
		derbyConnection=getDerbyConnection();
	}
	
	/**
	 * Uses a fresh DerbyEngine, not the one built in turnOnDerby; called from migrate's finally,
	 * so it runs even when startup failed.
	 */
	private void shutDownDerby() {
		DerbyEngine de = new DerbyEngine();
		de.destroy();
	}
	
	/**
	 * Returns true only if every step through migrate2 finished without an exception; any
	 * Exception is caught and logged, not rethrown. The completion banner is logged in both cases.
	 */
	public boolean migrate() {
		boolean result=false;

		try {
			log("=== Migration Starting ===");
			log("Initial Parameters: " + params.toString());
			turnOnDerby();
			// Turns a null connection into an exception so it takes the same logged failure path
			// as other errors.
			if (derbyConnection == null) throw new SQLException("Cannot get connection");
			// Must come before migrate2, whose ConfigDB and DAO work is meant to reach the target
			// described by params.
			setupWiring();
			log("=== Data Migration Has Begun ===");
			migrate2();
			result=true;
		}
		catch (Exception e) {
			logError(e);
			log("Since an error occurred, you should look over the logs, and consult support before proceeding");
			log("(Most errors are fatal - you should NOT proceed.)");
		}
		finally {
			log("=== Migration Complete ===");
			// Runs whether or not the migration failed, releasing the source connection before the
			// Derby engine is destroyed.
			JDBCUtils.close(derbyConnection);
			shutDownDerby();
		}
		return result;
		
	}

	private void setupWiring() {
        //
        // Force retain to always connect to the db as specified here
        //
        Properties c = params.getDBProperties();
        RetainDataSourcePostProcessor.setProperties(c);
        RetainDataSourcePostProcessor.setAlwaysUseInstance(true);
	
	}

	
	/**
	 * Parses the file as XML with the XStream instance from ArchiveFile and casts the result to
	 * ASConfig, so a file holding another type fails with ClassCastException. The stream is closed
	 * in finally even when parsing throws.
	 */
	public static ASConfig getCfg(File f) throws IOException {
		InputStream is=null;
		Object result=null;
		try {
			is=new FileInputStream(f);
			result= ArchiveFile.getXStream().fromXML(is);
		}
		finally {
			StreamUtils.close(is);
		}
		return (ASConfig)result;
		
	}
	
	/**
	 * Replaces the whole file with the XML form of cfg; FileWriter writes with the platform
	 * default charset.
	 */
	private void saveCfg(ASConfig cfg, File f) throws IOException {
		Writer writer=null;
		try {
			writer=new FileWriter(f);
			ArchiveFile.getXStream().toXML(cfg, writer);
			
		}
		finally {
			StreamUtils.close(writer);
		}
	}
	/**
	 * Loads the ASConfig, replaces its four config-DB connection settings with the values from
	 * params, marks initConfDB and writes the file back. The save happens before injectCfg, so if
	 * writing throws IOException the in-memory config is never replaced; if getFile or the read
	 * fails, nothing is written at all.
	 */
	public void updatecfg() throws IOException {
		log("=== Update ASConfig.cfg ===");
		File f=getFile(params.getConfigPath());
		ASConfig  cfg=getCfg(f);
		
		cfg.setConfDBDriver(params.getDriverClass());
		cfg.setConfDBPass(params.getDbpassword());
		cfg.setConfDBURL(params.getDburl());
		cfg.setConfDBUser(params.getDbuser());
		cfg.setInitConfDB(true);
		
		saveCfg(cfg,f);		
	
		ASConfig.injectCfg(cfg);
	}
	
	
	/**
	 * Accepts either a config file or a directory; a directory is resolved to the ASConfig.cfg
	 * inside it, so a directory "conf" becomes "conf/ASConfig.cfg". A missing file and a read-only
	 * file raise the same IOException.
	 */
	public static File getFile(String configPath) throws IOException {
		if (configPath == null) throw new IOException("Path to config was null");
		File f = new File(configPath);
		if (f.exists() && f.isDirectory()) {
			f=new File(f, "ASConfig.cfg");
		}
		if (f.exists() && f.isFile() && f.canWrite()) return f;
		throw new IOException("Either " + configPath + " doesn't exist or you cannot write to it");
	}
	
	/**
	 * Creates the target schema, then copies data in a fixed order of transactions on one
	 * TransactionHolder: reference data, DBInfo, engines, groups, comments, users, address book,
	 * workers, profiles, schedules, jobs and finally the schema version. Each block commits on its
	 * own, so a failure rolls back only the current block while earlier blocks stay committed.
	 * Users must come after groups because migrateUsers looks groups up by natural id.
	 */
	private void migrate2() throws RetainConfigDataAccessException {
		log("=== Begin creation of ConfigurationDB ===");
		log("Note: This will remove any existing configuration data from target");
		log("However, this leaves the original Derby database untouched.");
		log("(This could take a minute or two)");
		// The Hibernate dialect is derived from the driver class name by
		// SQLServer.getHibernateDialect.
		ConfigDB.getInstance().setup(
				params.getDriverClass(),
				SQLServer.getHibernateDialect(params.getDriverClass()),
				params.getDburl(),
				params.getDbuser(),
				params.getDbpassword(),
				true);
		log("=== ConfigurationDB has been created ===");
		
		log("=== Applying optimizations as needed ===");
		// Any exception from optimize, checked or not, is wrapped so migrate2 only has to declare
		// RetainConfigDataAccessException.
		try {
			ConfigDB.getInstance().optimize(params.getDriverClass());
		} catch (Exception e) {
			throw new RetainConfigDataAccessException(e);
		}
		log("=== Optimizations completed ===");
				
		
		// One holder is reused for every block; each block calls begin before its own commit or
		// rollback.
		ITransactionHolder txMgr = new TransactionHolder();
		// The five reference-data steps share one transaction, so either all of them commit or
		// none do.
		try {
			txMgr.begin();
			log("=== ACLRights ===");
			PopulateConfigDB.getInstance().aclRights();
	
			log("=== DateTimeFormat ===");
			PopulateConfigDB.getInstance().dateTime();
			
			log("=== Language ===");
			PopulateConfigDB.getInstance().language();
			
			log("=== IndexHandlers ===");
			PopulateConfigDB.getInstance().handlersForIndexing();

			log("=== Indexers ===");
			log("PLEASE NOTE: WE WILL CREATE THE INDEXERS FROM SCRATCH");
			log("SO IF YOU HAVE ADDED ANY MIME EXTENSIONS OR CHANGED");
			log("SIZE SETTINGS OR ENABLED WORD OR PDF, YOU WILL ");
			log("HAVE TO REDO THESE CHANGES");
			PopulateConfigDB.getInstance().indexingApps();
			txMgr.commit();
		}
		catch (RetainConfigDataAccessException e) {
			txMgr.rollback();
			throw e;
		}
		
		log("=== DBInfo ===");
		try {
			txMgr.begin();
			migrateDBInfo();
			txMgr.commit();
		}
		catch (RetainConfigDataAccessException e) {
			txMgr.rollback();
			throw e;
		}

		
		log("=== Engines ===");
		try {
			txMgr.begin();
			migrateEngines();
			txMgr.commit();
		}
		catch (RetainConfigDataAccessException e) {
			txMgr.rollback();
			throw e;
		}

		log("=== Groups ===");
		try {
			txMgr.begin();
			migrateGroups();
			txMgr.commit();
		}
		catch (RetainConfigDataAccessException e) {
			txMgr.rollback();
			throw e;
		}

		log("=== Comments ===");
		try {
			txMgr.begin();
			migrateComments();
			txMgr.commit();
		}
		catch (RetainConfigDataAccessException e) {
			txMgr.rollback();
			throw e;
		}

		log("=== Users ===");
		try {
			txMgr.begin();
			migrateUsers();
			txMgr.commit();
		}
		catch (RetainConfigDataAccessException e) {
			txMgr.rollback();
			throw e;
		}
		
		
		log("=== AddressBook ===");
		try {
			txMgr.begin();
			migrateAB();
			txMgr.commit();
		}
		catch (RetainConfigDataAccessException e) {
			txMgr.rollback();
			throw e;
		}

		log("=== Workers ===");
		try {
			txMgr.begin();
			migrateWorkers();
			txMgr.commit();
		}
		catch (RetainConfigDataAccessException e) {
			txMgr.rollback();
			throw e;
		}

		
		log("=== Profiles ===");
		try {
			txMgr.begin();
			migrateProfiles();
			txMgr.commit();
		}
		catch (RetainConfigDataAccessException e) {
			txMgr.rollback();
			throw e;
		}

		
		log("=== Schedules ===");
		try {
			txMgr.begin();
			migrateSchedules();
			txMgr.commit();
		}
		catch (RetainConfigDataAccessException e) {
			txMgr.rollback();
			throw e;
		}
		
		log("=== Jobs ===");
		try {
			txMgr.begin();
			migrateJobs();
			txMgr.commit();
		}
		catch (RetainConfigDataAccessException e) {
			txMgr.rollback();
			throw e;
		}
		
		// Runs last, so the schema version is set only after every data block has committed.
		log("=== Post 2.0 schema ===");
		try {
			txMgr.begin();
			ConfigDB.getInstance().createOrSetDBSchemaVersion("21");
			txMgr.commit();
		}
		catch (RetainConfigDataAccessException e) {
			txMgr.rollback();
			throw e;
		}
	
		
		
	}

	

	/**
	 * Copies each t_schedulewhen row as a Schedule, then the options in t_scheduleoptions with the
	 * same ScheduleID. The set only limits logging to the first row of each ScheduleID; every row
	 * is still saved and its options are read for each such row.
	 */
	private void migrateSchedules() throws RetainConfigDataAccessException {
		ScheduleDaoImpl scheduleDao = DbManagerSpringImpl.getInstance().getScheduleDao();
		ScheduleOptionDaoImpl scheduleOptionDao = DbManagerSpringImpl.getInstance().getScheduleOptionDao();
		ResultSet rs=null;
		ResultSet rs2=null;

		Set<String> set = new HashSet<String>();
		
		String sqlQuery = "SELECT ScheduleID,ScheduleType,f_When,f_Start,f_End,Day,Frequency from t_schedulewhen";
		try {
			rs = JDBCUtils.executeQuery(derbyConnection, sqlQuery,0);
			while (rs.next()) {
				Schedule s=new Schedule();
				String sid=rs.getString("ScheduleID");
				if (!set.contains(sid)) {
					log("Schedule ... " + sid);
					set.add(sid);
				}
				s.setScheduleId(sid);
				s.setDay(rs.getString("Day"));
				s.setEndTime(rs.getLong("f_End"));
				s.setFrequency(rs.getString("Frequency"));
				s.setStartTime(rs.getLong("f_Start"));
				s.setStartWhen(rs.getString("f_When"));
				s.setType(rs.getString("ScheduleType"));
				scheduleDao.save(s);
				// sqlQuery is reused for the inner parameterized query; the outer result set is
				// already open, so replacing the string does not affect it.
				sqlQuery = "SELECT PropertyName,PropertyValue,f_Type from t_scheduleoptions where ScheduleID=?";
				rs2 = JDBCUtils.executeQuery(derbyConnection, sqlQuery,sid,0);
				while(rs2.next()) {
					ScheduleOption o=new ScheduleOption();
					o.setPropertyName(rs2.getString("PropertyName"));;
					o.setPropertyValue(rs2.getString("PropertyValue"));
					o.setScheduleId(sid);
					// The int type is stored as its decimal string, so 3 becomes "3"; a SQL NULL
					// reads as 0 through getInt and becomes "0".
					o.setType(rs2.getInt("f_Type")+"");
					scheduleOptionDao.save(o);
				}
				// Closed per schedule so each inner cursor is released before the next opens; the
				// close in finally covers an exception mid-loop.
				JDBCUtils.close(rs2);
			}
		}
		catch (SQLException e) {
			throw new RetainConfigDataAccessException(e);
		}
		finally {
			JDBCUtils.close(rs2);
			JDBCUtils.close(rs);
		}
		
	}

	/**
	 * Every t_Profiles row becomes its own Profile record; rows may share an f_ProfileID, and the
	 * set only keeps each id from being logged more than once.
	 */
	private void migrateProfiles() throws RetainConfigDataAccessException {
		ProfileDaoImpl dao = DbManagerSpringImpl.getInstance().getProfileDao();
		ResultSet rs=null;
		Set<String> set = new HashSet<String>();
		
		
		String sqlQuery = "SELECT f_Type,f_ProfileID,f_Category,f_Operator,f_Operator,f_Phrase,f_Order from t_Profiles";
		try {
			rs = JDBCUtils.executeQuery(derbyConnection, sqlQuery,0);
			while (rs.next()) {
				Profile p=new Profile();
				p.setCategory(rs.getString("f_Category"));
				p.setOperator(rs.getString("f_Operator"));
				p.setOrderNbr(rs.getInt("f_Order"));
				p.setPhrase(rs.getString("f_Phrase"));
		 
				String pid=rs.getString("f_ProfileID");
				if (!set.contains(pid)) {
					log("Profile ... " + pid);
					set.add(pid);
				}
				p.setProfileId(pid);
				// Same int-to-string conversion as schedule option types, so a NULL f_Type is
				// stored as "0".
				p.setType(rs.getInt("f_Type")+"");
				
				dao.save(p);
			}
		}
		catch (SQLException e) {
			throw new RetainConfigDataAccessException(e);
		}
		finally {
			JDBCUtils.close(rs);
		}
		
	}

	/**
	 * Makes two passes over t_Workers. The first creates and saves one WorkerBase of type 0 per
	 * friendlyname row; the second attaches every other property row as a WorkerOption to the
	 * worker found in the map. A worker id with no friendlyname row is logged and its properties
	 * are skipped.
	 */
	private void migrateWorkers() throws RetainConfigDataAccessException {
		WorkerBaseDaoImpl dao = DbManagerSpringImpl.getInstance().getWorkerBaseDao();
		ResultSet rs=null;
		
		
		
		String sqlQuery = "SELECT f_WorkerID,PropertyName,PropertyValue,f_PropertyOrder from t_Workers where PropertyName='friendlyname'";
		Map<String, WorkerBase> map = new HashMap<String, WorkerBase>();
		try {
			rs = JDBCUtils.executeQuery(derbyConnection, sqlQuery,0);
			while (rs.next()) {
				WorkerBase worker= new WorkerBase();
				worker.setWorkerID(rs.getString("f_WorkerID"));
				worker.setType(0);
				worker.setFriendlyName(rs.getString("PropertyValue"));
				
				dao.save(worker);
				log("Worker ... " + worker.getWorkerID());
				// Keyed by worker id so the second pass finds the saved instance; a later
				// friendlyname row with the same id replaces the earlier entry.
				map.put(worker.getWorkerID(), worker);
			}
			sqlQuery = "SELECT f_WorkerID,PropertyName,PropertyValue,f_PropertyOrder from t_Workers";
			rs = JDBCUtils.executeQuery(derbyConnection,  sqlQuery, 0);
			while (rs.next()) {
				String PN=rs.getString("PropertyName");
				String WID=rs.getString("f_WorkerID");
				String PV=rs.getString("PropertyValue");
				// These rows were already used as friendly names in the first pass and must not
				// become options.
				if ("friendlyname".equals(PN)) continue;
				WorkerBase worker = map.get(WID);
				if (worker==null) {
					log("NOTE: worker " + WID + " didn't have a friendlyname attribute and has not been migrated. ");
					continue;
				}
				
				// The option keeps its f_PropertyOrder value as its order.
				worker.addOption(new WorkerOption(PN,PV,rs.getInt("f_PropertyOrder")));
				
				
			}
			 
			
		}
		catch (SQLException e) {
			throw new RetainConfigDataAccessException(e);
		}
		finally {
			JDBCUtils.close(rs);
		}
		
	}

	/**
	 * Walks the address-book hierarchy: each domain, then its post offices, then each post
	 * office's contacts and distribution lists. Parents are saved before children so every child
	 * can reference its saved Domain or PostOffice. rs, rs2 and rs3 hold the three nesting levels;
	 * inner cursors are closed when their loop ends, and all three again in finally.
	 */
	private void migrateAB() throws RetainConfigDataAccessException {
		String query = "SELECT Domain,CacheTime,StoreTime From t_Domains";
		ResultSet rs=null,rs2=null,rs3=null;
		
		DomainDaoImpl domaindao = DbManagerSpringImpl.getInstance().getDomainDao();
		PostOfficeDaoImpl podao = DbManagerSpringImpl.getInstance().getPostOfficeDao(); 
		AddressBookDaoImpl abdao = DbManagerSpringImpl.getInstance().getAddressBookDao();
		DLDaoImpl dldao = DbManagerSpringImpl.getInstance().getDLDao();
		UIDBaseDaoImpl uiddao = DbManagerSpringImpl.getInstance().getUIDBaseDao();
		
		
		try {
			rs = JDBCUtils.executeQuery(derbyConnection, query, 0);
			while (rs.next()) {
				String ds=rs.getString("Domain");
				log("Domain ... " + ds);
				Domain d=new Domain();
								
				d.setCacheTime(rs.getLong("CacheTime"));
				d.setName(ds);
				d.setStoreTime(rs.getLong("StoreTime"));
				domaindao.save(d);
				
				// query is reassigned for the inner statement; the outer result set is already
				// open and unaffected.
				query = "SELECT PO,POID,AuthPOA,AuthSPort,WorkerPOA,WorkerSPort,ForceAuth,ForceWorker,CacheTime,StoreTime from t_postoffices where Domain=?";
				rs2 = JDBCUtils.executeQuery(derbyConnection, query,ds, 0);
				while(rs2.next()) {
					PostOffice p=new PostOffice();
					String po=rs2.getString("PO");
					String poid=rs2.getString("POID");
					log("PostOffice ... " + po);
					
					p.setAuthPoa(rs2.getString("AuthPoa"));
					p.setAuthPort(rs2.getInt("AuthSPort"));
					p.setCacheTime(rs2.getLong("CacheTime"));
					p.setDomain(d);
					p.setForceAuth(rs2.getInt("ForceAuth"));
					p.setForceWorker(rs2.getInt("ForceWorker"));
					p.setPostOfficeId(poid);
					p.setPostOfficeName(po);

					p.setStoreTime(rs2.getLong("StoreTime"));
					p.setWorkerPoa(rs2.getString("WorkerPOA"));
					p.setWorkerPort(rs2.getInt("WorkerSPort"));
					podao.save(p);
					
					query = "SELECT UID,Mailbox,Department,lMailbox,AltHash,f_First,f_Last,f_Type," +
							"CacheTime,StoreTime,ItemTime,f_Email,f_CreateTime,f_EMailSys from t_abook where POID=?";
					rs3 = JDBCUtils.executeQuery(derbyConnection, query, poid, 0);
					while (rs3.next()) {
						String mailbox=rs3.getString("Mailbox");
						log("Contact ... " + mailbox);
						
						AddressBook ab=new AddressBook();
						ab.setAltHash(rs3.getString("AltHash"));
						ab.setCacheTime(rs3.getLong("CacheTime"));
						ab.setCreateTime(rs3.getLong("f_CreateTime"));
						ab.setDepartment(rs3.getString("Department"));
						ab.setDomain(d);
						ab.setPostOffice(p);						
						String email=rs3.getString("f_Email");
						ab.setEmail(email == null ? null : email.toLowerCase());
						if (email != null) ab.setIdomain(DMS.getDomain(ab.getEmail()));
						ab.setFirstName(rs3.getString("f_First"));
						
						
						ab.setItemTime(rs3.getLong("ItemTime"));
						ab.setLastName(rs3.getString("f_Last"));
						ab.setlMailBox(rs3.getString("lMailbox"));
						ab.setMailBox(mailbox);
						ab.setStoreTime(rs3.getLong("StoreTime"));
						ab.setSysEmailFlag(rs3.getInt("f_EMailSys"));
						ab.setType(rs3.getInt("f_Type"));
						
						String uid=rs3.getString("UID");
						ab.setUid(uid);
						
						// register the contact's UID as a GroupWise application UID
						UIDBase u = new UIDBase(MessagingSystemTypes.gw.name() + "-migrate");
						InternalUID iu = new InternalUID(uid);
						ApplicationUID au = new ApplicationUID(uid,  AddressBookSystemTypes.gw);
						iu.addApplicationUID(au);
						u.addInternalUID(iu);
						uiddao.save(u);
						abdao.save(ab);
						
					}
					JDBCUtils.close(rs3);
					// rs3 is reused for distribution lists only after the contacts cursor was
					// closed.
					query = "SELECT DL,DLID,CacheTime,StoreTime from t_dl where POID=?";
					rs3 = JDBCUtils.executeQuery(derbyConnection, query, poid, 0);
					while (rs3.next()) {
						String dl=rs3.getString("DL");
						log("Distribution List ... " + dl);
						DL l=new DL();
						l.setCacheTime(rs3.getLong("CacheTime"));
						l.setDlId(rs3.getString("DLID"));
						l.setName(dl);
						l.setStoreTime(rs3.getLong("StoreTime"));
						l.setPostOffice(p);
						dldao.save(l);					}
					JDBCUtils.close(rs3);
					
				}
				JDBCUtils.close(rs2);
							
				
			}
		}
		catch (SQLException e) {
			logError(e);
			throw new RetainConfigDataAccessException(e);
		}
		finally {
			JDBCUtils.close(rs3);
			JDBCUtils.close(rs2);
			JDBCUtils.close(rs);
		}
		
	}

	/**
	 * For each t_UserLogin row, saves a User and then copies three kinds of per-user data keyed by
	 * UserID: properties, proxy entries and saved searches. The User is saved first because each
	 * UserUID, GroupMember, UserSql and property record points to it. rs2 is reused for the three
	 * queries and closed between them.
	 */
	private void migrateUsers() throws RetainConfigDataAccessException {
		UserSqlDaoImpl sqldao = DbManagerSpringImpl.getInstance().getUserSqlDao();
		UserDaoImpl userDao = DbManagerSpringImpl.getInstance().getUserDao();
		UserUIDDaoImpl uiddao = DbManagerSpringImpl.getInstance().getUserUIDDao();
		GroupMemberDaoImpl groupdao = DbManagerSpringImpl.getInstance().getGroupMemberDao();
		
		String userQuery = "SELECT UserID,LastLogin,CanExpire,f_etime from t_UserLogin";
		String propQuery;
		ResultSet rs=null;
		ResultSet rs2=null;
		
		try {
			rs = JDBCUtils.executeQuery(derbyConnection, userQuery,0);
			while (rs.next()) {
				String users=rs.getString("UserID");
				log("...." + users);
				User user = new User();
				user.setCanExpire(rs.getInt("CanExpire"));
				user.setExpireTime(rs.getLong("f_etime"));
				user.setLastLoginTime(rs.getLong("LastLogin"));
				user.setUserId(users);
				userDao.save(user);
				
				propQuery = "SELECT PropertyName,PropertyValue from t_userproperties where UserID=?";
				rs2 = JDBCUtils.executeQuery(derbyConnection, propQuery,users,0);
				// Dispatches on the property name: UID and PrimaryUID become UserUID rows, GroupID
				// becomes a membership, ACLRights and every other name go through
				// PopulateConfigDB. PropertyName must not be NULL, since equals is called on it.
				while (rs2.next()) {
					String PN=rs2.getString("PropertyName");
					if (PN.equals("UID")) {
						UserUID u=new UserUID();
						u.setUser(user);
						u.setUid(rs2.getString("PropertyValue"));
						// The type is stored as the enum ordinal, so reordering the UIDTypes
						// constants would change the meaning of stored values.
						u.setUidType(UIDTypes.secondary.ordinal());
						uiddao.save(u);
					}
					else
					if (PN.equals("GroupID")) {
						// Depends on migrateGroups having committed earlier; a GroupID with no
						// matching group in the target is skipped without a log line.
						GroupBase groupbase = DbManagerSpringImpl.getInstance().getGroupBaseDao().getByNaturalId(rs2.getString("PropertyValue"));
						if (groupbase != null) {
							GroupMember gm= new GroupMember();
							gm.setUserID(users);
							gm.setGroup(groupbase);
							groupdao.save(gm);							
						}
					}
					else
					if (PN.equals("PrimaryUID")) {
						String PV=rs2.getString("PropertyValue");
						UserUID u=new UserUID();
						u.setUser(user);
						u.setUid(PV);
						u.setUidType(UIDTypes.primary.ordinal());
						// Primary UIDs starting with "int." get sub-type 1 and all others 0, so
						// "int.abc" gives 1 and "abc" gives 0.
						u.setUidSubType(PV.startsWith("int.")?1:0);
						uiddao.save(u);
					}
					else 
					if (PN.equals("ACLRights")) {
						PopulateConfigDB.getInstance().saveUserACLProperty(user, rs2.getString("PropertyValue"));
					}
					else {
						PopulateConfigDB.getInstance().saveUserProperty(user, PN, rs2.getString("PropertyValue"));
					}
						
				}
				JDBCUtils.close(rs2);
				// Each proxy entry becomes a UserUID of the proxy type, keeping its checked value
				// and user name.
				propQuery = "SELECT ProxyUID,ProxyUser,ProxyChecked from t_Proxy where UserID=?";
				rs2 = JDBCUtils.executeQuery(derbyConnection,  propQuery,users,0);
				while (rs2.next()) {
					UserUID u= new UserUID();
					u.setChecked(rs2.getLong("ProxyChecked"));
					u.setUid(rs2.getString("ProxyUID"));
					u.setUserName(rs2.getString("ProxyUser"));
					u.setUidType(UIDTypes.proxy.ordinal());
					u.setUser(user);
					uiddao.save(u);
				}
				JDBCUtils.close(rs2);
				// Saved searches are copied column for column into UserSql records owned by this
				// user.
				propQuery = "SELECT f_Query,f_Category,f_SearchType,f_SearchOperator,f_SearchPhrase,f_SearchConnector,f_SearchOrder from t_SQL where UserID=?";
				rs2 = JDBCUtils.executeQuery(derbyConnection, propQuery,users,0);
				while (rs2.next()) {
					UserSql u = new UserSql();
					u.setCategory(rs2.getString("f_Category"));
					u.setQuery(rs2.getString("f_Query"));
					u.setSearchConnector(rs2.getString("f_SearchConnector"));
					u.setSearchOperator(rs2.getString("f_SearchOperator"));
					u.setSearchOrder(rs2.getInt("f_SearchOrder"));
					u.setSearchPhrase(rs2.getString("f_SearchPhrase"));
					u.setSearchType(rs2.getString("f_SearchType"));
					u.setUser(user);
					sqldao.save(u);
				}
				JDBCUtils.close(rs2);
			}
		}
		catch (SQLException e) {
			logError(e);
			throw new RetainConfigDataAccessException(e);
		}
		finally {
			JDBCUtils.close(rs2);
			JDBCUtils.close(rs);
		}
		
	}

	/**
	 * Source comments hold a Base64-encoded serialized string. Each one is decoded, limited
	 * through StringUtils.enforceLimit with 188 when longer than 188 characters, and encoded again
	 * the same way. For example, a decoded comment of 200 characters is logged with a warning and
	 * then limited; one that fails to decode is stored as an encoded single space.
	 */
	private void migrateComments() throws RetainConfigDataAccessException {
		CommentDaoImpl dao = DbManagerSpringImpl.getInstance().getCommentDao();
		
		String sqlQuery = "SELECT f_ID,f_Type,f_Comment from t_Comments";
		ResultSet rs=null;
		try {
			rs = JDBCUtils.executeQuery(derbyConnection, sqlQuery,0);
			while (rs.next()) {
				Comment c=new Comment();
				String comment = rs.getString("f_Comment");
				try {
					// The cast sits inside the try, so a decoded object that is not a String is
					// caught by the same handler as a decoding failure.
					comment = (String)Base64.decodeToObject(comment);
				}
				catch (Exception e) {
					// comments that cannot be decoded are stored as a single space
					comment = " ";
				}
				if (comment.length() > 188) {
					log("WARNING: This comment will be truncated to 188 chars " + comment );
					comment = StringUtils.enforceLimit(comment,188);
				}
				comment = Base64.encodeObject(comment);
				
				c.setComment(comment);
				c.setNaturalId(rs.getString("f_ID"));
				c.setType(rs.getInt("f_Type"));
				dao.save(c);
			}
		}
		catch (SQLException e) {
			throw new RetainConfigDataAccessException(e);
		}
		finally {
			JDBCUtils.close(rs);
		}
		
	}

	/**
	 * Rows are ordered by GroupID so all of a group's properties arrive together: the first row of
	 * each id creates and saves the GroupBase, and later rows reuse groupBase. Without that
	 * ordering, a property of an already seen group would be attached to whichever group was
	 * created last.
	 */
	private void migrateGroups() throws RetainConfigDataAccessException {
		GroupBaseDaoImpl dao = DbManagerSpringImpl.getInstance().getGroupBaseDao();
		String sqlQuery = "SELECT GroupID,PropertyName,PropertyValue from t_Groups order by GroupID,PropertyName";
		ResultSet rs=null;
		Set<String> set = new HashSet<String>();
		
		try {
			rs = JDBCUtils.executeQuery(derbyConnection, sqlQuery,0);
			GroupBase groupBase=null;
			while (rs.next()) {
				String group=rs.getString("GroupID");
				if (!set.contains(group)) {
					log("Group ... " + group);
					groupBase=new GroupBase(group);
					dao.save(groupBase);
					set.add(group);
				}
				String PN=rs.getString("PropertyName");
				String PV=rs.getString("PropertyValue");
				// UID becomes a secondary UID property, ACLRights goes through the ACL helper, and
				// any other name is saved as a plain group property.
				if (PN.equals("UID")) {
					PopulateConfigDB.getInstance().saveGroupSecondaryUIDProperty(groupBase,PV," ");
				}
				else if (PN.equals("ACLRights")) {
					PopulateConfigDB.getInstance().saveGroupACLProperty(groupBase, PV);
				}
				else {
					PopulateConfigDB.getInstance().saveGroupProperty(groupBase, PN, PV);
				}
			}
		}
		catch (SQLException e) {
			throw new RetainConfigDataAccessException(e);
		}
		finally {
			JDBCUtils.close(rs);
		}
	}

	/**
	 * Each t_Engines row is one name/value property and is saved as its own Engine record; rows
	 * are not grouped by f_ID.
	 */
	private void migrateEngines() throws RetainConfigDataAccessException {
		EngineDaoImpl dao = DbManagerSpringImpl.getInstance().getEngineDao();
		ResultSet rs=null;
		String sqlQuery = "SELECT f_ID,f_EngType,PropertyName,PropertyValue,PropertyOrder from t_Engines";
		try {
			rs = JDBCUtils.executeQuery(derbyConnection, sqlQuery,0);
			while (rs.next()) {
				Engine e = new Engine();
				e.setEngineId(rs.getString("f_ID"));
				e.setPropertyName(rs.getString("PropertyName"));
		 
				e.setPropertyValue(rs.getString("PropertyValue"));
				e.setType(rs.getString("f_EngType"));
				e.setPropertyOrder(rs.getInt("PropertyOrder"));
				dao.save(e);
			}
		}
		catch (SQLException e) {
			throw new RetainConfigDataAccessException(e);
		}
		finally {
			JDBCUtils.close(rs);
		}
		
	}

	/**
	 * Passes an empty message to the two-argument form.
	 */
	public void logError(Throwable e) {
		logError("",e);
	}
	
	/**
	 * Both logging methods delegate to MigrateUtils.log, so every message from the migration goes
	 * to one place.
	 */
	public void logError(String message, Throwable e) {
		MigrateUtils.log.logError(message, e);
	}
	
	public void log(String message) {
		MigrateUtils.log.log(message);
	}

	/**
	 * For each job, saves the Job, then its options from t_JobOptions and its members from one of
	 * two tables chosen by job type. Options and members are added to the Job object and also
	 * saved one by one through their own DAOs.
	 */
	private void migrateJobs() throws RetainConfigDataAccessException {
		String query = "SELECT JobID,f_ScheduleID,f_WorkerID,f_ProfileID,t_Job,t_Worker,t_Profile,t_Schedule,f_JobType from t_Jobs";
		ResultSet rs=null,rs2=null;
		JobDaoImpl jobDao = DbManagerSpringImpl.getInstance().getJobDao();
		JobOptionDaoImpl jobOptionDao = DbManagerSpringImpl.getInstance().getJobOptionDao();
		JobMemberDaoImpl jobMemberDao = DbManagerSpringImpl.getInstance().getJobMemberDao();
		try {
			rs = JDBCUtils.executeQuery(derbyConnection, query,0);
			while (rs.next()) {
				Job j=new Job();
				String jid = rs.getString("JobID");
				log("Job ... " + jid);
				j.setJobId(jid);
				j.setJobTime(rs.getLong("t_Job"));
				j.setProfileId(rs.getString("f_ProfileID"));
				j.setProfileTime(rs.getLong("t_Profile"));
				j.setScheduleId(rs.getString("f_ScheduleID"));
				j.setScheduleTime(rs.getLong("t_Schedule"));
				int jobtype = rs.getInt("f_JobType");
				j.setType(jobtype);
				j.setWorkerId(rs.getString("f_WorkerID"));
				j.setWorkerTime(rs.getLong("t_Worker"));
				jobDao.save(j);
				// query is reassigned for the inner statements; the outer result set is already
				// open and unaffected.
				query = "SELECT PropertyName,PropertyValue,f_Order from t_JobOptions where JobID=?";
				rs2 = JDBCUtils.executeQuery(derbyConnection, query,jid,0);
				while(rs2.next()) {
					JobOption jo=new JobOption();
					jo.setJob(j);
					jo.setPropertyName(rs2.getString("PropertyName"));
					jo.setPropertyOrder(rs2.getInt("f_Order"));
					jo.setPropertyValue(rs2.getString("PropertyValue"));
					j.addOption(jo);
					jobOptionDao.save(jo);
				}
				JDBCUtils.close(rs2);
				// job type 0 keeps its members in t_JobMembers, other types in t_DelJobMembers
				if (jobtype==0) 
					query = "SELECT f_ID,f_Type,f_UserScope,f_Order from t_JobMembers where JobID=?";
				else 
					query = "SELECT f_UserID,f_UserType,f_UserScope,f_Order from t_DelJobMembers where JobID=?";
						
				// Columns are read by position because the two member queries use different names:
				// 1 is the member id, 2 the type, 3 the scope and 4 the order. For a job of type
				// 2, position 1 is f_UserID from t_DelJobMembers.
				rs2 = JDBCUtils.executeQuery(derbyConnection, query,jid,0);
				while (rs2.next()) {
					JobMember jm = new JobMember();
					jm.setJob(j);
					jm.setJobMemberId(rs2.getString(1));
					jm.setType(rs2.getInt(2));
					jm.setUserScope(rs2.getInt(3));
					jm.setOrder(rs2.getInt(4));
					j.addJobMember(jm);
					jobMemberDao.save(jm);
					
				}
			}
		}
		catch (SQLException e) {
			logError(e);
			throw new RetainConfigDataAccessException(e);
		}
		finally {
			JDBCUtils.close(rs2);
			JDBCUtils.close(rs);
		}
		
	}

	/**
	 * Writes two fixed entries first, update2Date as the current time in whole seconds and
	 * LuceneVersion, then copies every t_DBInfo row. For example, currentTimeMillis 1234567890123
	 * is divided by 1000 and stored as "1234567890".
	 */
	private void migrateDBInfo() throws RetainConfigDataAccessException {
		DbInfoDaoImpl dao = DbManagerSpringImpl.getInstance().getDbInfoDao();
		
		dao.createOrSet("update2Date", "" + (System.currentTimeMillis()/1000), 0,"0");
		dao.createOrSet("LuceneVersion", OLD_LUCENE_MIGRATION, 0,"0");
		
		String sqlQuery = "SELECT PropertyName,PropertyValue,f_PropertyGroup,f_RemoveWhen,f_ServerScope from t_DBInfo";
		ResultSet rs=null;
		try {
			rs = JDBCUtils.executeQuery(derbyConnection, sqlQuery,0);
			while (rs.next()) {
				String PN=rs.getString("PropertyName");
				String scope = params.getServerid();
				// installDate and schemaVersion are stored with scope "0"; every other property
				// gets the server id from params.
				if (PN.equals("installDate") || PN.equals("schemaVersion")) {
					scope="0";
				}
				dao.createOrSet(PN, rs.getString("PropertyValue"), rs.getInt("f_PropertyGroup"), rs.getInt("f_RemoveWhen"),scope);
			}
		}
		catch (SQLException e) {
			throw new RetainConfigDataAccessException(e);
		}
		finally {
			JDBCUtils.close(rs);
		}
		
	}

}
