package org.apache.log4j;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.helpers.Loader;
import org.junit.After;
import org.junit.Test;

import com.dorroren.TestEnv;
import com.pelvidex.cfg.ASConfig;

/** The server's rolling log "R", its compression and aging switched by ASConfig. */
public class CleaningCompressingRollingFileAppenderTest {

	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	@After
	public void restoreLogging() {
		// Puts back the classpath log4j.properties, so later tests do not log into this temporary
		// folder.
		LogManager.resetConfiguration();
		PropertyConfigurator.configure(Loader.getResource("log4j.properties"));
	}

	@Test
	public void rolledLogsAreCompressedAndAgedOut() throws Exception {
		File dir = TestEnv.newFolder("infra-log");
		String log = new File(dir, "RetainServer.log").getPath();
		Properties p = new Properties();
		p.setProperty("log4j.rootLogger", "INFO, R");
		p.setProperty("log4j.appender.R", CleaningCompressingRollingFileAppender.class.getName());
		p.setProperty("log4j.appender.R.File", log);
		// At 1 KB, the ten lines of about 110 bytes written by logLines (about 1.1 KB) roll the
		// file exactly once.
		p.setProperty("log4j.appender.R.MaxFileSize", "1KB");
		p.setProperty("log4j.appender.R.MaxBackupIndex", "5");
		p.setProperty("log4j.appender.R.layout", PatternLayout.class.getName());
		LogManager.resetConfiguration();
		PropertyConfigurator.configure(p);
		// The appender reads these ASConfig switches. Rolled files older than 5 days are aged out.
		ASConfig.setCompressEnabled(true);
		ASConfig.setAgingEnabled(true);
		ASConfig.setMaxAge(5);

		logLines(0);
		File gz1 = new File(log + ".1.gz");
		assertTrue(gz1.isFile());
		assertFalse(new File(log + ".1").exists());
		BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(gz1))));
		assertTrue(r.readLine().startsWith("line 0 "));
		r.close();

		// a rolled file older than MaxAge goes at the next roll; other files stay
		gz1.setLastModified(System.currentTimeMillis() - 20 * DAY_MS);
		File other = new File(log + ".bak");
		other.createNewFile();
		other.setLastModified(System.currentTimeMillis() - 20 * DAY_MS);
		logLines(100);
		assertTrue(new File(log + ".1.gz").isFile());
		// The aged file is deleted rather than shifted to .2.gz, so only the new roll remains.
		assertFalse(new File(log + ".2.gz").exists());
		// Only rolled files of this log are aged; the old .bak file stays.
		assertTrue(other.exists());

		// compression switched off: the newest roll stays plain, the older one is shifted compressed
		ASConfig.setCompressEnabled(false);
		logLines(200);
		assertTrue(new File(log + ".1").isFile());
		assertTrue(new File(log + ".2.gz").isFile());
		assertFalse(new File(log + ".1.gz").exists());
	}

	/** Ten lines of 110 bytes: just over MaxFileSize, one roll-over. */
	private static void logLines(int first) {
		Logger l = Logger.getLogger("infra");
		for (int i = first; i < first + 10; i++) {
			// new char[100] holds NUL characters, which become 100 'x' characters.
			l.info("line " + i + " " + new String(new char[100]).replace('\0', 'x'));
		}
	}
}
