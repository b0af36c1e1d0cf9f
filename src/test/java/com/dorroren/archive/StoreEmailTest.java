/*
 * Starts one server over fresh storeemail databases, then drives the PUT handler through
 * ArchiveExample and checks its XML answers against row counts in the message database and the
 * blob files under the archive path. The two tests store different message ids, and the refusal
 * test asserts that m2@test leaves no row, so the total of one t_message row holds in either test
 * order.
 */
package com.dorroren.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorroren.TestEnv;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.example.ArchiveExample;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.cfg.ASConfig;

/** The worker PUT handler with the standard engine, as the README example drives it. */
public class StoreEmailTest {

	private static ASConfig cfg;

	@BeforeClass
	public static void start() throws Exception {
		cfg = TestEnv.newServer("storeemail");
		ArchiveExample.start(cfg);
	}

	/**
	 * Opens a new connection on each call and returns the first column of the first row, so the
	 * query must yield a row, as count(*) does.
	 */
	private static int count(String sql) throws Exception {
		Connection c = DriverManager.getConnection(TestEnv.url("storeemail_msg"), TestEnv.PG_USER, "");
		try {
			ResultSet rs = c.createStatement().executeQuery(sql);
			rs.next();
			return rs.getInt(1);
		} finally {
			c.close();
		}
	}

	@Test
	public void archivesAPartOnceAndReadsItBack() throws Exception {
		byte[] body = "Subject: hello\r\n\r\nfirst message\r\n".getBytes("UTF-8");
		Properties meta = ArchiveExample.part(cfg, "m1@test", "bodytext/plain", "body.txt", body);
		String hash = meta.getProperty("hash");

		String answer = ArchiveExample.put(cfg, meta, body, 2);
		assertTrue(answer, answer.contains("<status>OK</status>") && answer.contains("<newCount>1</newCount>"));
		assertTrue(answer, answer.matches("(?s).*<emailID>\\d+</emailID>.*<parentID>\\d+</parentID>.*"));
		assertEquals(1, count("select count(*) from t_message where message_natural_id = 'm1@test'"));
		assertEquals(2, count("select count(*) from t_folder"));
		assertEquals(1, count("select count(*) from t_document where hash = '" + hash + "'"));

		// Blobs are filed by the hash's first two and next two characters: a hash beginning 3fa9
		// lies at 3f/a9/3fa9….dat under the archive path.
		File blob = new File(cfg.getArchivePath(), hash.substring(0, 2) + "/" + hash.substring(2, 4) + "/" + hash + ".dat");
		byte[] stored = Files.readAllBytes(blob.toPath());
		String header = new String(stored, "UTF-8");
		// The stored file starts with an <ASDoc> header and holds a NUL byte, so it is not the raw
		// body; read must still return exactly body.
		assertTrue(header.startsWith("<ASDoc>") && header.indexOf('\0') > 0);
		assertArrayEquals(body, ArchiveExample.read(cfg, hash));

		ASDoc info = StorageEngineFactory.getEngine("standard").getDocumentInfo(cfg, hash);
		assertEquals("body.txt", info.getFileName());
		assertEquals(body.length, info.getSize());
		assertEquals("bodytext/plain", info.getContentType());

		// Storing the same part again answers OK with newCount 0, adds no message row and leaves a
		// single file in the blob's folder.
		String again = ArchiveExample.put(cfg, ArchiveExample.part(cfg, "m1@test", "bodytext/plain", "body.txt", body), body, 2);
		assertTrue(again, again.contains("<status>OK</status>") && again.contains("<newCount>0</newCount>"));
		assertEquals(1, count("select count(*) from t_message"));
		assertEquals(1, blob.getParentFile().list().length);
	}

	@Test
	public void refusesOldWorkersBadPasswordsAndEmptyMetadata() throws Exception {
		byte[] body = "x".getBytes("UTF-8");
		Properties meta = ArchiveExample.part(cfg, "m2@test", "bodytext/plain", "b.txt", body);
		// Passing 1 instead of 2 as the last argument gets the bare answer ABORT: with no status
		// XML.
		assertEquals("ABORT:", ArchiveExample.put(cfg, meta, body, 1));

		meta.setProperty("password", "wrong");
		assertTrue(ArchiveExample.put(cfg, meta, body, 2).contains("<status>BAD_PASSWORD</status>"));

		// Metadata with no password at all also counts as a bad password.
		assertTrue(ArchiveExample.put(cfg, new Properties(), body, 2).contains("<status>BAD_PASSWORD</status>"));

		meta.setProperty("password", "secret");
		// With the right password but both folder properties removed, the handler answers
		// TRANSIENT and stores nothing.
		meta.remove("dirPath");
		meta.remove("dirPathIDStr");
		StringWriter log = new StringWriter();
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		assertTrue(ArchiveExample.put(cfg, meta, body, 2).contains("<status>TRANSIENT</status>"));
		assertFalse(log.toString(), log.toString().contains("secret")); // the error log names the part, not the password
		assertEquals(0, count("select count(*) from t_message where message_natural_id = 'm2@test'"));
	}
}
