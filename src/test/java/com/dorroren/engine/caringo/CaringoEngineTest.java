package com.dorroren.engine.caringo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Properties;

import org.junit.Test;

import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.engine.RemoteEngines;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.example.ArchiveExample;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.cfg.ASConfig;
import com.sun.net.httpserver.HttpServer;

/**
 * The caringo engine with the CAStor SDK replacement (stubs): blobs are named by the UUID the device gives, the
 * Document row keeps the content hash as its tag ID. The node that testConnection pings is an HTTP server here.
 */
public class CaringoEngineTest {

	@Test
	public void storesReadsAndDeletesOnCaringo() throws Exception {
		// Port 0 lets the system pick a free port; it is read back for the settings below.
		HttpServer node = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers every request with 200 and no body (-1), which is all testConnection's ping
		// needs.
		node.createContext("/", x -> { x.sendResponseHeaders(200, -1); x.close(); });
		node.start();
		ASConfig cfg = RemoteEngines.start("caringo");
		final CaringoConfig ccfg = (CaringoConfig) RemoteEngines.settings(cfg, "caringo.hostname", "127.0.0.1",
				"caringo.port", "" + node.getAddress().getPort(), "caringo.clustername", "test");
		byte[] data = "col1,col2\r\n1,2\r\n".getBytes("UTF-8");
		// Only the content hash of the part is needed, so the other fields are empty.
		String hash = ArchiveExample.part(cfg, "", "", "", data).getProperty("hash");
		final String uuid = RemoteEngines.storeAndRead(cfg, data);
		// The engine's ID is the UUID the device gives, not the content hash.
		assertNotEquals(hash, uuid);
		assertTrue(StorageEngineFactory.getEngine("caringo").getInstanceExists(ccfg, hash)); // by the row's tag ID

		// CaringoArchive needs a document with meta and the docID; existence is checked by the
		// UUID.
		final ASDoc blob = new ASDoc();
		blob.setMeta(new Properties());
		blob.setDocID(uuid);
		RemoteEngines.deleteTwice(cfg, uuid, () -> new CaringoArchive(ccfg, blob, null).getInstanceExistsUsingClipID(uuid));
		// stop(0) closes at once, so the ping below fails.
		node.stop(0);
		assertFalse(StorageConfigFactory.testConnection("caringo"));
	}
}
