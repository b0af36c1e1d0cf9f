package com.dorroren.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import com.dorroren.TestEnv;
import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.example.ArchiveExample;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.archive.StorageException;
import com.pelvidex.cfg.ASConfig;

/**
 * Fixture of the remote engine tests: the README example on PostgreSQL with ASConfig's storageType set to one engine,
 * whose stand-in server the test starts; the vendor SDK replacements keep their servers under stubs.root.
 */
public class RemoteEngines {

	/**
	 * Gives stubs.root a fresh folder before the server starts, so each test's SDK replacements
	 * begin empty.
	 */
	public static ASConfig start(String storageType) throws Exception {
		System.setProperty("stubs.root", TestEnv.newFolder("stubs").getPath());
		ASConfig cfg = TestEnv.newServer("remote_" + storageType);
		cfg.setStorageType(storageType);
		ArchiveExample.start(cfg);
		return cfg;
	}

	/**
	 * Saves "engine.field", value pairs as the settings page does; checks that each field loads back and
	 * that the engine's testConnection answers true.
	 */
	public static StorageConfig settings(ASConfig cfg, String... pairs) throws Exception {
		Map<String, String> request = new HashMap<String, String>();
		// Pairs alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on the
		// last key.
		for (int i = 0; i < pairs.length; i += 2) {
			request.put(pairs[i], pairs[i + 1]);
		}
		StorageConfig loaded = ArchiveExample.settings(cfg, request);
		for (Map.Entry<String, String> e : request.entrySet()) {
			// The field name is the part of the key after the first dot: "amazon.accesskey" checks
			// the field accesskey. Values are compared as text, so a numeric port is compared as
			// its digits and a null field as "null".
			Field f = loaded.getClass().getDeclaredField(e.getKey().substring(e.getKey().indexOf('.') + 1));
			f.setAccessible(true);
			assertEquals(e.getKey(), e.getValue(), String.valueOf(f.get(loaded)));
		}
		assertTrue(StorageConfigFactory.testConnection(cfg.getStorageType()));
		return loaded;
	}

	/**
	 * Archives an attachment through the PUT handler, reads it back byte for byte and checks the engine's document
	 * info; returns the ID the engine stores it under (its Document row's hash).
	 */
	public static String storeAndRead(ASConfig cfg, byte[] data) throws Exception {
		// The message ID ends in the storage type, so each engine archives its own message.
		Properties meta = ArchiveExample.part(cfg, "m1@" + cfg.getStorageType(), "text/csv", "report.csv", data);
		String answer = ArchiveExample.put(cfg, meta, data, 2);
		// newCount 1 shows that the blob was new to the store.
		assertTrue(answer, answer.contains("<status>OK</status>") && answer.contains("<newCount>1</newCount>"));
		assertArrayEquals(data, ArchiveExample.read(cfg, meta.getProperty("hash")));

		String id = documentId(cfg, meta.getProperty("hash"));
		StorageEngine engine = StorageEngineFactory.getEngine(cfg.getStorageType());
		ASDoc info = null;
		// Up to 51 tries, 200 ms apart (about 10 s). The 51st failure rethrows its
		// StorageException.
		for (int i = 0; info == null; i++) { // the hitachi engine writes its metadata in a background task
			try {
				info = engine.getDocumentInfo(StorageConfigFactory.getConfig(cfg.getStorageType()), id);
			} catch (StorageException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		assertEquals("report.csv", info.getFileName());
		assertEquals(data.length, info.getSize());
		assertEquals("text/csv", info.getContentType());
		if (!"centera".equals(cfg.getStorageType())) { // the centera clip keeps no compressed size
			assertEquals(meta.getProperty("compressedSize"), String.valueOf(info.getCompressedSize()));
		}
		return id;
	}

	/** The hash of the Document row of a blob, found by its content hash or, for device IDs, its tag ID. */
	public static String documentId(ASConfig cfg, String hash) throws Exception {
		try (Connection c = DriverManager.getConnection(cfg.getDBURL(), TestEnv.PG_USER, "")) {
			ResultSet rs = c.createStatement().executeQuery(
					"select hash from t_document where hash = '" + hash + "' or tagID = '" + hash + "'");
			// Fails when no row matches. When several rows match, the first returned is used.
			assertTrue(rs.next());
			return rs.getString(1);
		}
	}

	/** Deletes the blob twice: it exists before, not after, and the second delete still answers true. */
	public static void deleteTwice(ASConfig cfg, String id, Callable<Boolean> exists) throws Exception {
		StorageEngine engine = StorageEngineFactory.getEngine(cfg.getStorageType());
		StorageConfig config = StorageConfigFactory.getConfig(cfg.getStorageType());
		// exists is called before and after the delete, so it must ask the device each time.
		assertTrue(exists.call());
		assertTrue(engine.deleteDocument(config, id));
		assertFalse(exists.call());
		// A delete of a blob that is already gone must still answer true.
		assertTrue(engine.deleteDocument(config, id));
	}

	/** Starts a stand-in that .ci/run installs in .ci/node_modules, and waits until it listens on the port. */
	public static Process startNode(int port, String... command) throws Exception {
		// command[0] is a bin name looked up relative to the working directory. It is replaced in
		// place, so later messages show the full path.
		File bin = new File(".ci/node_modules/.bin", command[0]);
		assertTrue(bin + " is missing: run npm ci in .ci", bin.canExecute());
		command[0] = bin.getAbsolutePath();
		// stderr is merged into target/<name>.log. The target folder must exist before the process
		// starts.
		Process p = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("target", bin.getName() + ".log")).start();
		// 300 tries 100 ms apart (about 30 s). The loop fails early if the process has ended.
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return p;
			} catch (java.io.IOException e) {
				assertTrue(command[0] + " ended", p.isAlive());
				Thread.sleep(100);
			}
		}
		// Keeps a server that never listens from outliving the test.
		p.destroy();
		throw new AssertionError(command[0] + " does not listen on " + port);
	}

	public static void stop(Process p) throws InterruptedException {
		p.destroy();
		// Waits for the exit, so the port is free before another test starts a server.
		p.waitFor();
	}
}
