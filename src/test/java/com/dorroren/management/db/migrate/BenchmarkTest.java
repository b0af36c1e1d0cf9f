/*
 * Runs the migration benchmark against a 2.x store built here. It brings a fresh database's schema
 * into place, fills it with generated rows by SQL, and writes a config file pointing at it. It
 * then calls Benchmark.main with scripted keyboard input and captured standard output. The printed
 * step timings, sample messages and time estimate are checked, and afterwards the public schema
 * must hold exactly the listed tables with all 300 email rows still present.
 */
package com.dorroren.management.db.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.dorroren.TestEnv;
import com.dorroren.engine.standard.ArchiveFile;
import com.dorroren.hibernate.HibernateSFConfiguration;
import com.dorroren.hibernate.HibernateUtil;
import com.pelvidex.cfg.ASConfig;

/** The migration estimator on a 2.x message store, answered one typed line at a time. */
public class BenchmarkTest {

	/** 3 folders, 300 messages with a document and attachment each, 4 properties and 3 recipients (+ sender) each. */
	private static final String[] STORE_2X = {
		"insert into node select g, case when g = 1 then null else 1 end, 'f' || g, 'folder' || g, 1, 0, false from generate_series(1, 3) g",
		"insert into node select g, 2 + g % 2, 'm' || g, 'msg' || g, 2, 0, false from generate_series(100, 399) g",
		"insert into email select g, false, 0, '<m' || g || '@x>', 's' || g, 1, 'A', 'a@x', g, g, 0, 0, 1, g, 0 from generate_series(100, 399) g",
		"insert into document select g, 'hash' || g, ' ', 1, 0, 1, 0, 1, g from generate_series(100, 399) g",
		"insert into attachment select g, g, 'mime.822', null, 'message', 'rfc822', 100 from generate_series(100, 399) g",
		"insert into t_msg_properties select g * 10 + k, g, 'X-P' || k, 'v' || g % 7, 0, k from generate_series(100, 399) g, generate_series(0, 3) k",
		"insert into t_recipients select g * 10 + k, g, 'u' || k || '@x', 'U' || k, k from generate_series(100, 399) g, generate_series(0, 2) k",
		"insert into t_recipients select g * 10 + 9, g, 'a@x', 'sender-uuid', 200 from generate_series(100, 399) g",
		"insert into t_recp_properties select g * 10, g * 10, 'r' || g from generate_series(100, 399) g",
	};

	@Test
	public void printsStepTimesAndAnEstimateThenDropsThe3xTables() throws Exception {
		String url = TestEnv.newDatabase("bench_bm");
		// The schema must exist before the STORE_2X inserts below, which write into its tables.
		HibernateUtil.checkAndUpdateSchema(HibernateUtil.generateConfiguration(
				new HibernateSFConfiguration("org.postgresql.Driver", TestEnv.PG_USER, "", url, true, true)));
		try (Connection c = DriverManager.getConnection(url, TestEnv.PG_USER, ""); Statement st = c.createStatement()) {
			for (String sql : STORE_2X) {
				st.execute(sql);
			}
		}
		File base = TestEnv.newFolder("bench_bm");
		File cfgFile = new File(base, "ASConfig.cfg");
		try (Writer w = new FileWriter(cfgFile)) {
			// Serialises the test configuration with the archive's own XStream into the file whose
			// path is typed as the first answer.
			ArchiveFile.getXStream().toXML(TestEnv.newConfig(base, "bench_bm", "bench_bm_conf"), w);
		}
		ASConfig.injectCfg(null);

		// Keeps the real stdin and stdout so the finally block restores them even when main
		// throws; otherwise later tests would read and print through the swapped streams.
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream screen = new ByteArrayOutputStream();
		// ASConfig.cfg, then driver, user, password (the default is empty, which it refuses), URL
		System.setIn(typed(cfgFile.getPath(), "", "", "", "any", ""));
		System.setOut(new PrintStream(screen, true));
		try {
			// The store holds 1200 property rows (300 messages × 4) and 900 recipient rows (300 ×
			// 3), both larger than 500, the figure the output checks expect as the processed
			// count.
			Benchmark.main(new String[] { "1000", "500" });
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
		}
		String out = screen.toString();
		assertTrue(out, out.contains("For t_message_properties\nWe processed: 500 rows in ")); // samples of 1200 and 900 rows
		assertTrue(out, out.contains("For t_message_recipients\nWe processed a tail sample of 500 rows in "));
		// (?s) lets .* span newlines, so these four timing lines must appear consecutively
		// somewhere in the output, the properties and recipient lines carrying two figures split
		// by " / ".
		assertTrue(out, out.matches("(?s).*Message    Table \\(s\\): [\\d.]+\nFolder     Table \\(s\\): [\\d.]+\n"
				+ "Properties Table \\(s\\): [\\d.]+ / [\\d.]+\nRecipient  Table \\(s\\): [\\d.]+ / [\\d.]+\n.*"));
		// The estimate must print as days, hours, minutes and seconds on a tab-indented line after
		// "will take: ", with "Dropping Tables" somewhere after it.
		assertTrue(out, out.matches("(?s).*will take: \n\t\\d+ Days \\d+ Hours \\d+ Minutes \\d+ Seconds\n.*Dropping Tables.*"));
		assertTrue(out, !out.contains("error occurred") && !out.contains("Errors: Error"));

		try (Connection c = DriverManager.getConnection(url, TestEnv.PG_USER, ""); Statement st = c.createStatement()) {
			// string_agg ordered by name turns the public schema into one space-separated list, so
			// the comparison below checks both which tables exist and that no others remain.
			ResultSet rs = st.executeQuery("select string_agg(table_name, ' ' order by table_name) from information_schema.tables"
					+ " where table_schema = 'public'");
			rs.next();
			// An exact match means any table the benchmark created and left in place would make
			// this fail.
			assertEquals("attachment audit document email node t_audit_properties t_dbinfo t_msg_properties t_partitions"
					+ " t_recipients t_recp_properties", rs.getString(1));
			rs = st.executeQuery("select count(*) from email");
			rs.next();
			// All 300 rows inserted by STORE_2X are still present, so the run read the source
			// table without deleting from it.
			assertEquals(300, rs.getInt(1));
		}
	}

	/** Keyboard input: each read call hands over at most one typed line, as a terminal does. */
	private static InputStream typed(final String... lines) {
		return new InputStream() {
			// Index of the next line to hand out; it only grows, so each answer is delivered once.
			private int next;

			@Override
			public int read() {
				// The single-byte read throws, so the test fails at once if the program reads byte
				// by byte instead of through the array read below.
				throw new UnsupportedOperationException();
			}

			@Override
			public int read(byte[] b, int off, int len) {
				// After the last line every call reports end of stream; with the six answers
				// above, the seventh call returns -1.
				if (next == lines.length) {
					return -1;
				}
				// The appended newline acts as Enter, so an empty answer becomes just "\n" and
				// accepts whatever the prompt takes as its default.
				byte[] line = (lines[next++] + "\n").getBytes();
				System.arraycopy(line, 0, b, off, line.length); // lines are shorter than a Scanner's buffer
				return line.length;
			}
		};
	}
}
