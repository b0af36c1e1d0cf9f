/*
 * Runs the migration program end to end against two throw-away PostgreSQL databases. setUp fills a
 * 2.x message store and a small configuration database with known rows, starts an SMTP sink on a
 * free port and writes an ASConfig.cfg that names it. Program launches MigrationEntry in a child
 * JVM and drives it: it waits for each prompt in the merged output, which a reader thread gathers
 * into out, and then types a line. assertMigrated compares the row counts of TABLES with COUNTS
 * and checks the DBMigrateVer mark of 3. tearDown closes the sink, which ends its accept loop, and
 * kills each child process still running.
 */
package com.dorroren.management.db.migrate.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorroren.TestEnv;
import com.dorroren.hibernate.HibernateSFConfiguration;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.management.db.migrate.console.ConsoleInput;
import com.dorroren.management.db.migrate.console.ConsoleMigrationBridge;
import com.dorroren.management.db.migrate.core.DatabaseConfiguration;
import com.dorroren.management.db.migrate.core.DatabaseMigrationManager;
import com.dorroren.management.db.migrate.core.MigrationParameters;
import com.dorroren.management.db.migrate.core.MigrationProgressConstants.MigrationSteps;
import com.dorroren.utils.SMTPParams;
import com.dorroren.utils.XStreamHelper;
import com.pelvidex.cfg.ASConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The migration program as a person runs it: its own JVM (a run closes the message store's session factory for good),
 * answers typed one line per prompt, a 2.x store made here, an SMTP sink for the pass mail.
 */
public class MigrationEntryTest {
	/**
	 * Converted tables, paired by index with COUNTS.
	 */
	private static final String[] TABLES = { "t_folder", "t_message", "t_document", "t_dsref", "t_message_attachments",
			"t_message_properties", "t_message_recipients", "t_recipient" };
	/**
	 * Each count follows from the rows inserted in setUp, e.g. 3 folders from the three type 1
	 * Node rows, 4 messages from the four Email rows and 5 message attachments from the five
	 * attachment rows.
	 */
	private static final int[] COUNTS = { 3, 4, 3, 3, 5, 4, 4, 4 };

	private String msgURL, confURL;
	private File base, dir, cfgFile;
	/**
	 * Prepended to the child's class path; consoleRun sets it to the folder holding
	 * config/storageconfig.properties.
	 */
	private String classPathFirst = "";
	private ServerSocket smtp;
	/**
	 * Filled by the sink thread and read by the test thread, hence the synchronized list.
	 */
	private final List<String> mails = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Every child started, so tearDown can kill those a failed test left running.
	 */
	private final List<Process> started = new ArrayList<Process>();

	@Before
	public void setUp() throws Exception {
		msgURL = TestEnv.newDatabase("migmsg_tmsg");
		confURL = TestEnv.newDatabase("migmsg_tconf");
		// Generates the message store schema through Hibernate before the raw 2.x inserts fill it.
		HibernateUtil.createSchema(HibernateUtil.generateConfiguration(
				new HibernateSFConfiguration("org.postgresql.Driver", "postgres", "", msgURL, true, false)), false, true);
		// 2.x rows: 3 folders, 4 emails, 3 documents in 5 attachments, 3 properties, 4 recipients (one with a uuid
		// property), a sender uuid (type 200) and a deprecated recipient uuid (type 100)
		sql(msgURL, "insert into Node(node_id,parent_id,uuid,name,type,subtype,deleted) values (1,null,'u-alice','alice',1,0,false),(2,1,'u-alice','Inbox',1,1,false),(3,1,'u-alice','Sent',1,2,false)",
				"insert into Node(node_id,parent_id,uuid,name,type,subtype,deleted) select 9+g,case when g<4 then 2 else 3 end,'u-alice','m',2,1,false from generate_series(1,4) g",
				"insert into Email(node_id,f_read,indexed,msgid,subject,boxType,senderDisplay,sender,created,delivered,f_beg,f_done,attachmentCount,stored,expire)"
						+ " select node_id,true,1,'<'||node_id||'@x>','S',1,'Bob','bob@x.org',1000,2000,0,0,1,3000,0 from Node where type=2",
				"insert into Document(doc_id,hash,tagID,storeType,serverID,compressionMethod,encryptionMethod,hashMethod,date) select g,'h'||g,'t',0,0,0,0,0,1400000000 from generate_series(100,102) g",
				"insert into attachment(email_id,document_id,name,majorContentType,minorContentType,f_size) values (10,100,'b','text','plain',10),(10,101,'a.pdf','application','pdf',900),(11,102,'b','text','plain',12),(12,100,'b','text','plain',10),(13,101,'a.pdf','application','pdf',900)",
				"insert into t_msg_properties values (200,10,'X-Mailer','mutt',0,0),(201,11,'X-Mailer','mutt',0,0),(202,12,'Priority','high',0,1)",
				"insert into t_recipients(recipient_id,email_id,recipientMail,recipientDisplay,f_type) values (300,10,'carol@x.org','Carol',0),(301,11,'carol@x.org','Carol',0),"
						+ "(302,12,'dave@x.org','Dave',1),(303,13,'erin@x.org','Erin',0),(304,10,'bob@x.org','u-bob',200),(305,null,'dave@x.org','u-dave',100)",
				"insert into t_recp_properties values (400,300,'u-carol')");
		// an enabled deletion job (type 1) and a job of another kind
		sql(confURL, "create table t_jobs(job_id bigint primary key, f_jobtype int)",
				"create table t_joboptions(joboption_id bigint primary key, job_id bigint, f_propertyname varchar(64), f_propertyvalue varchar(255))",
				"insert into t_jobs values (1,1),(2,0)", "insert into t_joboptions values (11,1,'enabled','true'),(21,2,'enabled','true')");

		// Port 0 takes any free port; the sink is a daemon thread so it cannot keep the JVM alive,
		// and its port goes into the config written below.
		smtp = new ServerSocket(0);
		Thread sink = new Thread(this::smtpSink);
		sink.setDaemon(true);
		sink.start();

		base = TestEnv.newFolder("migmsg");
		dir = new File(base, "migration");
		dir.mkdirs();
		writeConfig("127.0.0.1:" + smtp.getLocalPort());
	}

	@After
	public void tearDown() throws Exception {
		smtp.close();
		for (Process p : started) {
			p.destroyForcibly();
		}
	}

	/** A console run converts every table, re-enables the deletion job, mails the pass and saves its settings. */
	@Test
	public void consoleRun() throws Exception {
		// with the MySQL profiling setting on, which has nothing to do with the deprecated recipient uuids
		File settings = new File(base, "settings/config");
		settings.mkdirs();
		java.nio.file.Files.write(new File(settings, "storageconfig.properties").toPath(), "migration.profilemysql=1\n".getBytes());
		// The settings folder, parent of config, goes first on the class path so the child finds
		// config/storageconfig.properties there.
		classPathFirst = settings.getParent() + File.pathSeparator;
		Program p = new Program();
		// Menu choice 5 starts the migration, and answer 1 at the pass prompt lets it finish;
		// await then needs the child to exit within 60 seconds.
		p.firstPrompts();
		p.answer("Make a selection", "5");
		p.answer("Press ENTER", "");
		p.answer("Please make a choice [1-2]", "1");
		p.await();
		assertTrue(p.out, p.out.contains("Message Attachments:\t5 / 5 (100%)"));
		assertMigrated();
		// Dave's uuid comes from the type 100 row that has no email, mapped onto his converted
		// recipient.
		assertEquals("u-dave", value(msgURL, "select u.f_uuid from t_recipient r join t_uuid_mapping u"
				+ " on u.uuid_mapping_id=r.uuid_mapping_id where r.recipientMail='dave@x.org'"));
		// The deletion job's option reads true again after the run.
		assertEquals("true", value(confURL, "select f_propertyvalue from t_joboptions where joboption_id=11"));
		assertEquals(1, mails.size());
		assertTrue(mails.get(0), mails.get(0).contains("has completed migration pass 1!"));
		assertTrue(mails.get(0), mails.get(0).contains("Message Attachments</td><td>5</td>"));
		assertTrue(new File(dir, "MigrateConfig.xml").isFile());
		// A finished run leaves no resume file, unlike the stopped run below.
		assertFalse(new File(dir, "migration3Resume.xml").exists());
		// Only the first migrate3- log is read, and one is expected to exist.
		File[] logs = dir.listFiles((d, n) -> n.startsWith("migrate3-"));
		assertTrue(new String(java.nio.file.Files.readAllBytes(logs[0].toPath())).contains("Step t_message took"));
	}

	/** A run stopped after its first steps leaves its resume file; the next run goes on from there. */
	@Test
	public void stoppedRunResumes() throws Exception {
		Program p = new Program();
		p.firstPrompts();
		p.answer("Make a selection", "5");
		p.waitFor("Press ENTER");
		try (Connection c = DriverManager.getConnection(msgURL, TestEnv.PG_USER, "")) {
			// stopped while its t_document step waits for the 2.x Document table, not while it writes its resume file
			c.setAutoCommit(false);
			// With autocommit off, PostgreSQL's default table lock mode holds Document exclusively
			// until this connection closes, so the child blocks at its t_document step.
			c.createStatement().execute("lock table document");
			p.send("");
			p.waitFor("STEP t_document begins");
			// Killed while blocked; leaving the try block afterwards closes the connection and
			// frees the table for the second run.
			p.process.destroyForcibly().waitFor();
		}
		// Folders were already converted, but no migrated mark was written.
		assertEquals("3", value(msgURL, "select count(*) from t_folder"));
		assertNull(value(msgURL, "select value from t_dbinfo where name='DBMigrateVer'"));

		// The second run reads the resume file left behind and carries on past the steps already
		// done.
		p = new Program();
		p.firstPrompts();
		p.answer("Make a selection", "5");
		p.answer("Press ENTER", "");
		p.answer("Please make a choice [1-2]", "1");
		p.await();
		assertTrue(p.out.contains("NOTE: Resume File exists"));
		// The resumed run never starts the drop step.
		assertFalse(p.out.contains("STEP drop begins"));
		assertMigrated();
	}

	/** Missing mail settings and a store migrated before are refused, and the deletion jobs are left as they were. */
	@Test
	public void refusals() throws Exception {
		// Config without a mail server, so choice 5 is refused and the menu comes back.
		writeConfig(null);
		Program p = new Program();
		p.firstPrompts();
		p.answer("Make a selection", "5");
		p.waitFor("No mail server assigned...ABORTING");
		p.waitFor("Make a selection");
		assertEquals("true", value(confURL, "select f_propertyvalue from t_joboptions where joboption_id=11"));
		// Marks the store migrated from outside while the child waits at the menu, so the next
		// choice 5 is refused.
		sql(msgURL, "insert into t_dbinfo values (nextval('hibernate_sequence'),'DBMigrateVer','3')");
		p.send("5");
		p.waitFor("Migration has run before. ABORTING.");
		// Choice 6 is answered, after which await expects the child to exit.
		p.answer("Make a selection", "6");
		p.await();
		assertEquals("0", value(msgURL, "select count(*) from t_message"));
		assertEquals("true", value(confURL, "select f_propertyvalue from t_joboptions where joboption_id=11"));
		assertTrue(mails.isEmpty());
	}

	/** At the end of piped input the pass prompt is answered with null (the default choice) at once. */
	@Test
	public void endOfInputGivesNoAnswer() throws Exception {
		InputStream stdin = System.in;
		// Empty stdin ends at once; the 10 second bound is well under the 30 second timeout, so
		// the null must come from end of input and not from the timeout.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		try {
			long start = System.currentTimeMillis();
			assertNull(new ConsoleInput(1, 30, TimeUnit.SECONDS).readLine("Please make a choice [1-2]:"));
			assertTrue(System.currentTimeMillis() - start < 10000);
		} finally {
			System.setIn(stdin);
		}
	}

	/** Closing the window cancels the run (DatabaseMigrationManager.cancel): later steps stop, no migrated mark. */
	@Test
	public void cancelledRunIsNotMarkedMigrated() throws Exception {
		DatabaseConfiguration db = new DatabaseConfiguration("org.postgresql.Driver", msgURL, TestEnv.PG_USER, "");
		MigrationParameters mp = new MigrationParameters(db, new DatabaseConfiguration("org.postgresql.Driver", confURL,
				TestEnv.PG_USER, ""), db, new SMTPParams("smtp.x.org", null, "retain@x.org", null, null), dir.getPath(), true, 5);
		mp.setStorageType("datastore");
		// upgradeSchema must succeed before wiring; wireUpMessageStore installs an ASConfig
		// carrying the SMTP host, checked next.
		assertTrue(Migration3Utils.upgradeSchema(db));
		Migration3Utils.wireUpMessageStore(mp);
		assertEquals("smtp.x.org", ASConfig.getCfg().getMailServer());
		final DatabaseMigrationManager manager = DatabaseMigrationManager.getInstance();
		// The bridge cancels as the t_message step begins; folders are converted before that,
		// attachments never are.
		mp.setBridge(new ConsoleMigrationBridge(MigrateMNLogger.getInstance(getClass()), mp) {
			@Override
			public void beginStep(MigrationSteps step) {
				super.beginStep(step);
				if (step == MigrationSteps.t_message) {
					manager.cancel();
				}
			}
		});
		manager.start(mp);
		// Polls up to 600 times at 100 ms, about a minute, for the manager to report that it ran.
		for (int i = 0; i < 600 && !manager.isAlreadyRan(); i++) {
			Thread.sleep(100);
		}
		// Drops the ASConfig the run installed so later loads read their own.
		ASConfig.injectCfg(null);
		assertTrue(manager.isAlreadyRan());
		assertEquals("3", value(msgURL, "select count(*) from t_folder"));
		assertEquals("0", value(msgURL, "select count(*) from t_message_attachments"));
		assertNull(value(msgURL, "select value from t_dbinfo where name='DBMigrateVer'"));
	}

	private void assertMigrated() throws Exception {
		for (int i = 0; i < TABLES.length; i++) {
			assertEquals(TABLES[i], COUNTS[i] + "", value(msgURL, "select count(*) from " + TABLES[i]));
		}
		assertEquals("3", value(msgURL, "select value from t_dbinfo where name='DBMigrateVer'"));
	}

	/**
	 * Writes ASConfig.cfg naming both databases and the given mail server, null for none, then
	 * injects null in place of any ASConfig held in this JVM.
	 */
	private void writeConfig(String mailServer) throws Exception {
		ASConfig cfg = TestEnv.newConfig(base, "migmsg_tmsg", "migmsg_tconf");
		cfg.setMailServer(mailServer);
		cfg.setMailFrom("retain@x.org");
		cfg.setMailTo("admin@x.org");
		cfgFile = new File(base, "ASConfig.cfg");
		XStreamHelper.toXMLFile(cfg, cfgFile.getPath());
		ASConfig.injectCfg(null);
	}

	/** The program in its own JVM; answers are typed when their prompt shows. */
	private class Program {
		final Process process;
		/**
		 * Volatile because the reader thread appends while the test thread searches it.
		 */
		volatile String out = "";
		/**
		 * Offset just past the last matched text, so each waitFor matches output printed after the
		 * previous match, in order.
		 */
		private int seen = 0;

		Program() throws Exception {
			// The add-opens flags give the child's reflection access to java.util, java.lang and
			// java.io; retain.migrationdir points the program at dir, where MigrateConfig.xml, the
			// resume file and the logs are checked.
			process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.util=ALL-UNNAMED",
					"--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.io=ALL-UNNAMED",
					"-Dretain.migrationdir=" + dir, "-cp", classPathFirst + System.getProperty("java.class.path"), MigrationEntry.class.getName())
					.redirectErrorStream(true).start();
			started.add(process);
			Thread reader = new Thread(() -> {
				try {
					byte[] b = new byte[4096];
					// The loop ends when read returns -1 at end of stream; each chunk is decoded
					// with the default charset and appended.
					for (int n; (n = process.getInputStream().read(b)) > 0;) {
						out += new String(b, 0, n);
					}
				} catch (Exception e) {
					// process ended
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		void firstPrompts() throws Exception {
			answer("Press ENTER", "");
			// Once MigrateConfig.xml is in dir, the program is expected to skip its setup
			// questions.
			if (!new File(dir, "MigrateConfig.xml").exists()) {
				answer("Location of ASConfig.cfg", cfgFile.getPath());
				answer("Use GUI instead of Console", "n");
				answer("Refresh Stats Interval", "5");
				answer("Exit automatically", "n");
			}
		}

		/**
		 * Polls every 50 ms for text past seen; after 60 seconds, or once the child has exited
		 * without printing it, the child is killed and the test fails showing the unmatched
		 * output.
		 */
		void waitFor(String text) throws Exception {
			long end = System.currentTimeMillis() + 60000;
			int i;
			while ((i = out.indexOf(text, seen)) < 0) {
				if (System.currentTimeMillis() > end || !process.isAlive() && out.indexOf(text, seen) < 0) {
					process.destroyForcibly();
					fail("no '" + text + "' in:\n" + out.substring(seen));
				}
				Thread.sleep(50);
			}
			seen = i + text.length();
		}

		void answer(String prompt, String line) throws Exception {
			waitFor(prompt);
			send(line);
		}

		/**
		 * Each answer is one line ended by a newline and flushed so the child reads it at once.
		 */
		void send(String line) throws Exception {
			OutputStream in = process.getOutputStream();
			in.write((line + "\n").getBytes());
			in.flush();
		}

		void await() throws Exception {
			if (!process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
				process.destroyForcibly();
				fail("still running:\n" + out.substring(seen));
			}
		}
	}

	/** A tiny SMTP server that keeps each message it is handed. */
	private void smtpSink() {
		while (!smtp.isClosed()) {
			try (Socket s = smtp.accept()) {
				BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintWriter w = new PrintWriter(s.getOutputStream(), true);
				w.print("220 sink\r\n");
				w.flush();
				for (String l; (l = r.readLine()) != null;) {
					if (l.startsWith("DATA")) {
						w.print("354 go\r\n");
						w.flush();
						StringBuilder m = new StringBuilder();
						for (String d; (d = r.readLine()) != null && !d.equals(".");) {
							m.append(d).append('\n');
						}
						mails.add(m.toString());
					}
					w.print(l.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
					w.flush();
				}
			} catch (Exception e) {
				// closed
			}
		}
	}

	/**
	 * Runs the commands in order on one connection and one statement, each under JDBC's default
	 * autocommit.
	 */
	private static void sql(String url, String... commands) throws Exception {
		try (Connection c = DriverManager.getConnection(url, TestEnv.PG_USER, ""); Statement s = c.createStatement()) {
			for (String command : commands) {
				s.execute(command);
			}
		}
	}

	/**
	 * Returns the first column of the first row, or null when there is no row, which is how the
	 * absent DBMigrateVer mark is asserted.
	 */
	private static String value(String url, String query) throws Exception {
		try (Connection c = DriverManager.getConnection(url, TestEnv.PG_USER, ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
