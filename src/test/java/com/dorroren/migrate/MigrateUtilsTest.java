/*
 * Tests the console migration from a pre-2.0 embedded Derby configuration into a configuration
 * database. The first test builds RetainDB in Derby from RETAIN_DB and writes an ASConfig.cfg. It
 * points the shared Spring data source at an empty target database, feeds answers through a
 * replaced System.in, runs MigrateUtils.main, then checks row counts per target table, chosen
 * values and the rewritten config file. The second test feeds refused answers before accepted ones
 * and reads the result of getInstallParams2. captureScreen and restore swap the console streams
 * around every test, and restore also resets the static post-processor settings that the first
 * test changes.
 */
package com.dorroren.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorroren.TestEnv;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.dao.interfaces.RetainDataSourcePostProcessor;
import com.dorroren.engine.standard.ArchiveFile;
import com.dorroren.utils.Base64;
import com.pelvidex.cfg.ASConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The console program that moves a pre-2.0 Derby configuration into the configuration database. */
public class MigrateUtilsTest {

	/** A pre-2.0 RetainDB at Derby schema 13 (DerbyEngine upgrades it to 14), with rows in each table read. */
	private static final String[] RETAIN_DB = {
		"CREATE TABLE t_DBInfo (PropertyName varchar(64), PropertyValue varchar(255), f_PropertyGroup int, f_RemoveWhen int)",
		"INSERT INTO t_DBInfo VALUES ('schemaVersion','13',0,0),('installDate','1200000000',0,0),('ldapServer','10.1.1.1',0,0)",
		"CREATE TABLE t_Engines (f_ID varchar(64), f_EngType varchar(10), PropertyName varchar(64), PropertyValue varchar(128), PropertyOrder int)",
		"INSERT INTO t_Engines VALUES ('E1','lucene','path','/idx',1)",
		"CREATE TABLE t_Groups (GroupID varchar(64), PropertyName varchar(64), PropertyValue varchar(255))",
		"INSERT INTO t_Groups VALUES ('G1','ACLRights','user.print'),('G1','Language','de'),('G1','UID','gid-1')",
		"CREATE TABLE t_Comments (f_ID varchar(64), f_Type int, f_Comment varchar(1024))",
		"CREATE TABLE t_UserLogin (UserID varchar(64), LastLogin bigint, CanExpire int, f_etime bigint)",
		"INSERT INTO t_UserLogin VALUES ('alice',1300000000,1,1400000000)",
		"CREATE TABLE t_UserProperties (UserID varchar(64), PropertyName varchar(64), PropertyValue varchar(255))",
		"INSERT INTO t_UserProperties VALUES ('alice','UID','sec-1'),('alice','GroupID','G1'),"
				+ "('alice','PrimaryUID','int.alice'),('alice','ACLRights','admin.search'),('alice','Language','fr')",
		"CREATE TABLE t_Proxy (UserID varchar(64), ProxyUID varchar(64), ProxyUser varchar(64), ProxyChecked bigint)",
		"INSERT INTO t_Proxy VALUES ('alice','bob-uid','bob',1234)",
		"CREATE TABLE t_SQL (UserID varchar(64), f_Query varchar(255), f_Category varchar(64), f_SearchType varchar(64),"
				+ " f_SearchOperator varchar(64), f_SearchPhrase varchar(255), f_SearchConnector varchar(16), f_SearchOrder int)",
		"INSERT INTO t_SQL VALUES ('alice','q1','subject','text','contains','invoice','and',1)",
		"CREATE TABLE t_Domains (Domain varchar(64), CacheTime bigint, StoreTime bigint)",
		"INSERT INTO t_Domains VALUES ('DOM1',10,20)",
		"CREATE TABLE t_PostOffices (Domain varchar(64), PO varchar(64), POID varchar(64), AuthPOA varchar(64), AuthSPort int,"
				+ " WorkerPOA varchar(64), WorkerSPort int, ForceAuth int, ForceWorker int, CacheTime bigint, StoreTime bigint)",
		"INSERT INTO t_PostOffices VALUES ('DOM1','PO1','po-1','poa1',7191,'poa2',7192,0,1,11,21)",
		"CREATE TABLE t_ABook (UID varchar(64), POID varchar(64), Mailbox varchar(64), Department varchar(64), lMailbox varchar(64),"
				+ " AltHash varchar(64), f_First varchar(64), f_Last varchar(64), f_Type int, CacheTime bigint, StoreTime bigint,"
				+ " ItemTime bigint, f_EMail varchar(128))",
		"INSERT INTO t_ABook VALUES ('uid-alice','po-1','Alice','Sales','alice','h1','Alice','Smith',1,12,22,32,'Alice@Example.COM'),"
				+ "('uid-room','po-1','Room 1','Sales','room1','h2','Room','1',2,12,22,32,NULL)",
		"CREATE TABLE t_DL (DL varchar(64), DLID varchar(64), POID varchar(64), CacheTime bigint, StoreTime bigint)",
		"INSERT INTO t_DL VALUES ('all','dl-1','po-1',13,23)",
		"CREATE TABLE t_Workers (f_WorkerID varchar(64), PropertyName varchar(64), PropertyValue varchar(255), f_PropertyOrder int)",
		"INSERT INTO t_Workers VALUES ('W1','friendlyname','Worker one',0),('W1','host','h1',1),('W1','port','48080',2)",
		"CREATE TABLE t_Profiles (f_ProfileID varchar(64), f_Type int, f_Category varchar(64), f_Operator varchar(64),"
				+ " f_Phrase varchar(255), f_Order int)",
		"INSERT INTO t_Profiles VALUES ('P1',1,'mail','and','x',1)",
		"CREATE TABLE t_ScheduleWhen (ScheduleID varchar(64), ScheduleType varchar(16), f_When varchar(16), f_Start bigint,"
				+ " f_End bigint, Day varchar(16), Frequency varchar(16))",
		"INSERT INTO t_ScheduleWhen VALUES ('S1','daily','now',100,200,'1','1')",
		"CREATE TABLE t_ScheduleOptions (ScheduleID varchar(64), PropertyName varchar(64), PropertyValue varchar(255), f_Type int)",
		"INSERT INTO t_ScheduleOptions VALUES ('S1','hour','3',0)",
		"CREATE TABLE t_Jobs (JobID varchar(64), f_ScheduleID varchar(64), f_WorkerID varchar(64), f_ProfileID varchar(64),"
				+ " t_Job bigint, t_Worker bigint, t_Profile bigint, t_Schedule bigint, f_JobType int)",
		"INSERT INTO t_Jobs VALUES ('J0','S1','W1','P1',1,2,3,4,0),('J1','S1','W1','P1',5,6,7,8,1)",
		"CREATE TABLE t_JobOptions (JobID varchar(64), PropertyName varchar(64), PropertyValue varchar(255), f_Order int)",
		"INSERT INTO t_JobOptions VALUES ('J0','mode','full',1)",
		"CREATE TABLE t_JobMembers (JobID varchar(64), f_ID varchar(64), f_Type int, f_UserScope int, f_Order bigint)",
		"INSERT INTO t_JobMembers VALUES ('J0','po-1',2,0,1)",
		"CREATE TABLE t_DelJobMembers (JobID varchar(64), f_UserID varchar(64), f_UserType int, f_UserScope int, f_Order bigint)",
		"INSERT INTO t_DelJobMembers VALUES ('J1','alice',1,0,1)",
		"CREATE TABLE t_Handler (f_Handler varchar(16), f_Class varchar(128), f_Size bigint, f_Reserved varchar(64), f_Description varchar(128))",
		"CREATE TABLE t_ACLRights (ACLID varchar(64), Description varchar(128), Expose varchar(4))",
	};

	/**
	 * JUnit makes a new instance per test method, so these hold the streams in place when that
	 * test starts, and restore puts them back.
	 */
	private final InputStream stdin = System.in;
	private final PrintStream stdout = System.out;
	/**
	 * Everything the program prints during a test lands here; assertions search its text, and the
	 * first test passes it as the failure message.
	 */
	private final ByteArrayOutputStream screen = new ByteArrayOutputStream();

	@Before
	public void captureScreen() {
		System.setOut(new PrintStream(screen, true));
	}

	@After
	public void restore() {
		System.setIn(stdin);
		System.setOut(stdout);
		// The post-processor settings are static and outlive the test, so without this reset later
		// tests would still be wired to this test's database.
		RetainDataSourcePostProcessor.setAlwaysUseInstance(false);
		RetainDataSourcePostProcessor.setProperties(null);
	}

	@Test
	public void migratesDerbyConfigurationIntoAnEmptyDatabase() throws Exception {
		File base = TestEnv.newFolder("migcfg");
		String url = TestEnv.newDatabase("migcfg_conf");
		// false leaves initConfDB unset, so the migration treats this configuration as not yet
		// migrated.
		File cfgFile = writeCfg(base, false);
		File ebdb = new File(base, "ebdb");
		// Must be set before the first Derby connection: the database name RetainDB then resolves
		// to ebdb/RetainDB, the same folder the config's EBDB path names.
		System.setProperty("derby.system.home", ebdb.getPath());
		// create=true builds an empty RetainDB, and the loop fills it in array order, so each
		// CREATE TABLE runs before the INSERT into that table.
		try (Connection c = DriverManager.getConnection("jdbc:derby:RetainDB;create=true", "admin", "x");
				Statement st = c.createStatement()) {
			for (String sql : RETAIN_DB) {
				st.executeUpdate(sql);
			}
			// The comment is stored as Base64 of a serialized object, which is why the check on
			// t_comments at the end decodes it back to the string.
			PreparedStatement ps = c.prepareStatement("INSERT INTO t_Comments VALUES ('C1',1,?)");
			ps.setString(1, Base64.encodeObject("a comment"));
			ps.executeUpdate();
		}
		// an earlier test may have wired the shared Spring context to its own database
		Properties p = new Properties();
		p.put("db.url", url); p.put("db.user", "postgres"); p.put("db.pass", "postgres"); p.put("db.class", "org.postgresql.Driver");
		// The target database's URL and credentials go to the post-processor; alwaysUseInstance
		// and reinit make the shared Spring context rebuild against them before the migration
		// runs.
		RetainDataSourcePostProcessor.setProperties(p);
		RetainDataSourcePostProcessor.setAlwaysUseInstance(true);
		DbManagerSpringImpl.getInstance().reinit();

		// ENTER, ASConfig.cfg, then driver, user, password and ebdb folder as offered, the URL, confirm
		System.setIn(typed("", cfgFile.getPath(), "", "", "", "", url, ""));
		// With no arguments, main asks its questions on the console and reads the answers queued
		// by typed.
		MigrateUtils.main(new String[0]);

		assertTrue(screen.toString(), screen.toString().contains("=== Update ASConfig.cfg ==="));
		// After the migration, the Derby schema backup is a folder named like the database below
		// backup/schema.
		assertTrue("Derby was upgraded after a backup", new File(base, "backup/schema/RetainDB").isDirectory());
		try (Connection c = DriverManager.getConnection(url, "postgres", "")) {
			// Each entry is "table count"; split(" ") gives the table name and the expected count
			// as text, because query returns strings.
			String[] oneRowPerSourceRow = {"t_users 1", "t_useruids 3", "t_userproperties 1", "t_useraclrights 1",
					"t_usersql 1", "t_groups 1", "t_groupproperties 1", "t_groupaclrights 1", "t_groupuids 1",
					"t_groupmembers 1", "t_engines 1", "t_comments 1", "t_domains 1", "t_postoffices 1", "t_abook 2",
					"t_dl 1", "t_workers 1", "t_workeroptions 2", "t_profiles 1", "t_schedules 1", "t_scheduleoptions 1",
					"t_jobs 2", "t_joboptions 1", "t_jobmembers 2"};
			for (String t : oneRowPerSourceRow) {
				String[] tn = t.split(" ");
				// The entry itself is the failure message, so a failed count names its table.
				assertEquals(t, tn[1], query(c, "SELECT count(*) FROM " + tn[0]));
			}
			// The target's schema version ends at 21 while the Derby source was at 13 or 14.
			assertEquals("21", query(c, "SELECT f_propertyvalue FROM t_cfg_dbinfo WHERE f_propertyname='schemaVersion'"));
			// ldapServer keeps its value and gains the server ID srv-1 written by writeCfg.
			assertEquals("10.1.1.1 srv-1", query(c, "SELECT f_propertyvalue||' '||f_serverid FROM t_cfg_dbinfo WHERE f_propertyname='ldapServer'"));
			assertEquals("2400", query(c, "SELECT f_propertyvalue FROM t_cfg_dbinfo WHERE f_propertyname='LuceneVersion'"));
			assertEquals("1", query(c, "SELECT count(*) FROM t_aclrights WHERE f_name='admin.search'"));
			assertEquals("14", query(c, "SELECT count(*) FROM t_languages"));
			assertEquals("1", query(c, "SELECT count(*) FROM t_handler WHERE f_handlerid='pdf'"));
			assertEquals("3", query(c, "SELECT count(*) FROM t_index i JOIN t_handler h ON i.handler_id=h.handler_id WHERE h.f_handlerid='pdf'"));
			assertEquals("alice@example.com example.com", query(c, "SELECT f_email||' '||f_idomain FROM t_abook WHERE f_email IS NOT NULL"));
			// Worker options are linked to their worker through worker_id; joining them shows that
			// host=h1 stayed with W1.
			assertEquals("W1 h1", query(c, "SELECT w.f_workerid||' '||o.f_propertyvalue FROM t_workeroptions o"
					+ " JOIN t_workers w ON o.worker_id=w.worker_id WHERE o.f_propertyname='host'"));
			assertEquals("a comment", Base64.decodeToObject(query(c, "SELECT f_comment FROM t_comments")));
		}
		// The config file is read again from disk: after the migration it must mark the
		// configuration database as set up and name its URL and driver.
		ASConfig cfg = MigrateDB.getCfg(cfgFile);
		assertTrue(cfg.isInitConfDB());
		assertEquals(url, cfg.getConfDBURL());
		assertEquals("org.postgresql.Driver", cfg.getConfDBDriver());
	}

	@Test
	public void refusedAnswersAreAskedAgain() throws Exception {
		File base = TestEnv.newFolder("migcfg");
		// Written in a separate folder with confDbDone true, so this config reads as already
		// migrated and must be refused.
		File migrated = writeCfg(TestEnv.newFolder("migcfg"), true);
		File cfgFile = writeCfg(base, false);
		// An empty RetainDB folder is enough for the Derby path check, which only asks that
		// RetainDB sit just below the given path.
		new File(base, "ebdb/RetainDB").mkdirs();

		// Unlike the main() run, there is no leading ENTER. Answers in order: the migrated config
		// (refused), the real one, an unknown driver class (refused), an empty line for the
		// offered driver, empty user and password, base (refused, since RetainDB lies under
		// base/ebdb), an empty line for the offered ebdb path, a URL that is refused, then a
		// PostgreSQL URL and the confirmation.
		System.setIn(typed(migrated.getPath(), cfgFile.getPath(), "com.example.NoSuchDriver", "", "", "",
				base.getPath(), "", "mysql://x", "jdbc:postgresql://127.0.0.1/migcfg_x", ""));
		MigrateDB.MigrateDBParams p = MigrateUtils.getInstallParams2();

		String out = screen.toString();
		assertTrue(out, out.contains("The migration appears to have occurred already!"));
		assertTrue(out, out.contains("Couldn't find that JDBC class, sorry"));
		assertTrue(out, out.contains("RetainDB should be just below this path"));
		assertEquals(cfgFile.getPath(), p.getConfigPath());
		assertEquals("org.postgresql.Driver", p.getDriverClass());
		// The accepted Derby path is the folder that contains RetainDB, not RetainDB itself.
		assertEquals(new File(base, "ebdb").getPath(), p.getDerbyPath());
		assertEquals("jdbc:postgresql://127.0.0.1/migcfg_x", p.getDburl());
		// The server ID is not asked for; it comes from the accepted config file.
		assertEquals("srv-1", p.getServerid());
	}

	/** An ASConfig.cfg of a pre-2.0 server (paths, Derby and message database set up) in base. */
	private static File writeCfg(File base, boolean confDbDone) throws Exception {
		// Only initConfDB varies between calls; every other setting is the same, and the message
		// database URL comes from TestEnv.url.
		ASConfig cfg = new ASConfig();
		cfg.setBackupPath(new File(base, "backup").getPath());
		cfg.setEBDBPath(new File(base, "ebdb").getPath());
		cfg.setInitPaths(true);
		cfg.setInitEmbeddedDB(true);
		cfg.setInitEnterpriseDB(true);
		cfg.setInitConfDB(confDbDone);
		cfg.setDBDriver("org.postgresql.Driver");
		cfg.setDBURL(TestEnv.url("migcfg_msg"));
		cfg.setDBUser("postgres");
		cfg.setDBPass("postgres");
		cfg.setServerID("srv-1");
		File f = new File(base, "ASConfig.cfg");
		try (Writer w = new FileWriter(f)) {
			// Serialized as XML with the XStream instance from ArchiveFile; the first test reads
			// this file back with MigrateDB.getCfg.
			ArchiveFile.getXStream().toXML(cfg, w);
		}
		return f;
	}

	/** Keyboard input: each read call hands over at most one typed line, as a terminal does. */
	private static InputStream typed(final String... lines) {
		return new InputStream() {
			private int next;
			// Starts empty, so the first read finds the line used up and loads lines[0].
			private byte[] line = new byte[0];
			private int pos;

			@Override
			public int read() {
				byte[] b = new byte[1];
				// The mask turns the byte into 0..255, so a byte of 0x80 or above is not returned
				// as a negative value that could be taken for end of stream.
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) {
				// The current line is used up: the next answer is loaded with a newline appended,
				// or -1 reports end of input once all lines are gone.
				if (pos == line.length) {
					if (next == lines.length) {
						return -1;
					}
					// Uses the platform's default charset.
					line = (lines[next++] + "\n").getBytes();
					pos = 0;
				}
				// For "abc\n" (4 bytes) and len 2, two reads return 2 bytes each; only the read
				// after that loads the next answer, so a read never crosses into the next line.
				int n = Math.min(len, line.length - pos);
				System.arraycopy(line, pos, b, off, n);
				pos += n;
				return n;
			}
		};
	}

	private static String query(Connection c, String sql) throws Exception {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			// Reads only the first column of the first row; each query passed in must return at
			// least one row.
			rs.next();
			return rs.getString(1);
		}
	}
}
