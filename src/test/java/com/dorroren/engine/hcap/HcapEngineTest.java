package com.dorroren.engine.hcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.engine.RemoteEngines;
import com.dorroren.example.ArchiveExample;
import com.hds.hcap.HcapStandIn;
import com.pelvidex.archive.StorageException;
import com.pelvidex.cfg.ASConfig;

/** The hitachi engine against the HCAP stand-in (stubs); HcapTask writes the metadata in the background. */
public class HcapEngineTest {

	@Test
	public void storesReadsAndDeletesOnHcap() throws Exception {
		// Port 0 picks a free port, read back with getPort.
		HcapStandIn hcap = new HcapStandIn(0, "hcap");
		// Read before start() below sets a new stubs.root, so this is the folder in effect when
		// the server above was made.
		File root = new File(System.getProperty("stubs.root", System.getProperty("java.io.tmpdir")), "hcap");
		ASConfig cfg = RemoteEngines.start("hitachi");
		final HcapConfig hcfg = (HcapConfig) RemoteEngines.settings(cfg, "hitachi.hostname", "127.0.0.1",
				"hitachi.port", "" + hcap.getPort(), "hitachi.basePath", "retain/test");
		final String id = RemoteEngines.storeAndRead(cfg, "col1,col2\r\n1,2\r\n".getBytes("UTF-8"));
		RemoteEngines.deleteTwice(cfg, id, () -> new HcapDBEngine(null).getInstanceExists(hcfg, id));

		// kept for a day, then archived again by a second message: the stored object's retention is extended
		// (its HEAD gives the size), and it may not be deleted while the retention holds
		byte[] kept = "kept".getBytes("UTF-8");
		Properties meta = null;
		for (String msgid : new String[] { "m2@hitachi", "m3@hitachi" }) {
			meta = ArchiveExample.part(cfg, msgid, "text/plain", "kept-\u00fc.txt", kept);
			// One day of retention, so the delete below must be refused.
			meta.setProperty("expireDays", "1");
			String answer = ArchiveExample.put(cfg, meta, kept, 2);
			assertTrue(answer, answer.contains("<status>OK</status>"));
		}
		// HcapTask, queued by the store, writes the object's custom metadata in the background
		File custom = new File(root, "fcfs_metadata/retain/test/" + meta.getProperty("hash").substring(0, 2) + "/"
				+ meta.getProperty("hash").substring(2, 4) + "/" + meta.getProperty("hash") + ".dat/custom-metadata.xml");
		// Up to 100 waits of 100 ms (about 10 s).
		for (int i = 0; i < 100 && !custom.isFile(); i++) {
			Thread.sleep(100);
		}
		assertTrue(custom + " missing", custom.isFile());
		// The non-ASCII file name read back checks the encoding of the custom metadata.
		assertEquals("kept-\u00fc.txt", new HcapDBEngine(null).getDocumentInfo(hcfg, meta.getProperty("hash")).getFileName());
		try {
			new HcapDBEngine(null).deleteDocument(hcfg, meta.getProperty("hash"));
			fail("deleted while retained");
		} catch (StorageException e) {
			// A refused delete surfaces as a StorageException whose message holds "Forbidden".
			assertTrue(e.getMessage(), e.getMessage().contains("Forbidden"));
		}
		hcap.stop();
		// After the server stops, testConnection must answer false.
		assertFalse(StorageConfigFactory.testConnection("hitachi"));
	}
}
