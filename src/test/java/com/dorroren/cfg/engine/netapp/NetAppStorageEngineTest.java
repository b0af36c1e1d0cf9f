package com.dorroren.cfg.engine.netapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorroren.TestEnv;
import com.dorroren.cfg.NAConfig;
import com.dorroren.example.ArchiveExample;
import com.pelvidex.cfg.ASConfig;

/**
 * The netapp storage type: the standard engine on the share, and SnapLock retention set on the filer (the
 * netapp.manage replacement in stubs/, whose filer is a folder under the stubs.root system property).
 */
public class NetAppStorageEngineTest {

	private static ASConfig cfg;
	private static File filer;

	@BeforeClass
	public static void start() throws Exception {
		TestEnv.newDatabase("local_na_msg");
		TestEnv.newDatabase("local_na_cfg");
		File base = TestEnv.newFolder("local_na");
		// This points the stub filer at this test's folder, so netapp.server filer1 below is
		// base/filer1.
		System.setProperty("stubs.root", base.getPath());
		filer = new File(base, "filer1");
		cfg = TestEnv.newConfig(base, "local_na_msg", "local_na_cfg");
		cfg.setWorkerPass("secret");
		// This comes after newConfig, which sets the storage type to standard.
		cfg.setStorageType("netapp");
		ArchiveExample.start(cfg);
		// the NetApp settings as the engine settings page saves them (t_engines, engine netapp)
		Map<String, String> page = new HashMap<String, String>();
		page.put("netapp.server", "filer1");
		page.put("netapp.admin", "root");
		page.put("netapp.pass", "pw");
		page.put("netapp.basePath", "/vol/retain/archive");
		page.put("netapp.snaplock", "true");
		NAConfig.saveMap(NAConfig.class, page);
		// Reloading reads the saved map back, which shows that snaplock was stored.
		assertTrue(NAConfig.reloadCfg().snaplock);
	}

	private static String put(byte[] data, String expireDays) throws Exception {
		Properties meta = ArchiveExample.part(cfg, "na@test", "bodytext/plain", "body.txt", data);
		if (expireDays != null) {
			meta.setProperty("expireDays", expireDays);
		}
		String answer = ArchiveExample.put(cfg, meta, data, 2);
		assertTrue(answer, answer.contains("<status>OK</status>"));
		return meta.getProperty("hash");
	}

	@Test
	public void storesLikeTheStandardEngine() throws Exception {
		byte[] body = "Subject: on the share\r\n\r\nno retention\r\n".getBytes("UTF-8");
		String hash = put(body, null);
		assertTrue(new File(cfg.getArchivePath(), hash.substring(0, 2) + "/" + hash.substring(2, 4) + "/" + hash + ".dat").isFile());
		assertArrayEquals(body, ArchiveExample.read(cfg, hash));
	}

	@Test
	public void snapLockRetentionIsSetAndNeverDecreased() throws Exception {
		byte[] body = "Subject: kept\r\n\r\nfor thirty days\r\n".getBytes("UTF-8");
		// The time is in seconds, like the recorded retention.
		long now = System.currentTimeMillis() / 1000;
		String hash = put(body, "30");
		// The stub records each retention under snaplock/ plus basePath plus the blob's hash path,
		// as seconds since 1970.
		File record = new File(filer, "snaplock/vol/retain/archive/" + hash.substring(0, 2) + "/" + hash.substring(2, 4) + "/" + hash + ".dat");
		long thirty = retention(record, 0);
		// Thirty days is 30 * 86400 = 2,592,000 s; up to 60 s of slack covers the background task.
		assertTrue(thirty >= now + 30 * 86400 && thirty <= now + 30 * 86400 + 60);

		put(body, "10"); // the filer refuses to shorten it (errno 30): the task leaves it and goes on
		// A background task sets retention; the pause lets the refused shortening run before the
		// value is checked unchanged.
		Thread.sleep(1000);
		// An old value of -1 matches no real time, so this returns the first value found.
		assertEquals(thirty, retention(record, -1));
		put(body, "60");
		long sixty = retention(record, thirty);
		assertTrue(sixty >= now + 60 * 86400 && sixty <= now + 60 * 86400 + 60);
	}

	/** Waits for the background task to record a retention time other than the given one; returns it. */
	private static long retention(File record, long old) throws Exception {
		// Up to 100 tries 100 ms apart, about 10 seconds in all.
		for (int i = 0; i < 100; i++) {
			if (record.isFile()) {
				long t = Long.parseLong(new String(Files.readAllBytes(record.toPath()), "US-ASCII").trim());
				if (t != old) {
					return t;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no new retention time in " + record);
	}
}
