/*
 * Starts one server before the tests and shares its ASConfig, so each test sets its storage type
 * before putting a part through the README example's PUT handler. The file test checks the blob
 * and its XML header on disk, reads the part back and deletes it twice. The null test checks that
 * a read returns the engine's fixed reply instead of the stored bytes.
 */
package com.dorroren.engine.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorroren.TestEnv;
import com.dorroren.engine.StorageEngine;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.example.ArchiveExample;
import com.pelvidex.cfg.ASConfig;

/** The `file` and `null` storage types, driven as the README example drives the server. */
public class TestEnginesTest {

	private static ASConfig cfg;

	@BeforeClass
	public static void start() throws Exception {
		cfg = TestEnv.newServer("local_eng");
		ArchiveExample.start(cfg);
	}

	@Test
	public void fileEngineWritesBlobAndHeaderAndReadsThePartBack() throws Exception {
		File dir = new File("target/file-engine");
		// Emptied so that every file checked below can only come from this run.
		FileUtils.deleteDirectory(dir);
		dir.mkdirs();
		cfg.setStorageType("file");
		byte[] body = "Subject: file engine\r\n\r\nkept in one folder\r\n".getBytes("UTF-8");
		Properties meta = ArchiveExample.part(cfg, "f1@test", "bodytext/plain", "body.txt", body);
		String hash = meta.getProperty("hash");

		String answer = ArchiveExample.put(cfg, meta, body, 2);
		assertTrue(answer, answer.contains("<status>OK</status>") && answer.contains("<newCount>1</newCount>"));
		assertTrue(new File(dir, hash + ".dat").isFile());
		String header = FileUtils.readFileToString(new File(dir, hash + ".dat.xml"), "UTF-8");
		assertTrue(header, header.contains("<fileName>body.txt</fileName>"));
		assertArrayEquals(body, ArchiveExample.read(cfg, hash));

		StorageEngine engine = StorageEngineFactory.getEngine("file");
		assertTrue(engine.deleteDocument(cfg, hash));
		// A single delete must remove both the blob and its .xml header.
		assertFalse(new File(dir, hash + ".dat").exists() || new File(dir, hash + ".dat.xml").exists());
		assertTrue(engine.deleteDocument(cfg, hash)); // already gone
	}

	@Test
	public void nullEngineAcceptsThePartAndServesItsOwnDocument() throws Exception {
		cfg.setStorageType("null");
		byte[] body = "Subject: null engine\r\n\r\nnot kept\r\n".getBytes("UTF-8");
		Properties meta = ArchiveExample.part(cfg, "n1@test", "bodytext/plain", "body.txt", body);

		String answer = ArchiveExample.put(cfg, meta, body, 2);
		assertTrue(answer, answer.contains("<status>OK</status>") && answer.contains("<newCount>1</newCount>"));
		// The reply names the requested hash, which shows the read reached the null engine rather
		// than a stored copy.
		assertEquals("NULLENGINE: The null engine was called and you asked for docID=" + meta.getProperty("hash"),
				new String(ArchiveExample.read(cfg, meta.getProperty("hash")), "UTF-8"));
	}
}
