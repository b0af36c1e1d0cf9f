package com.dorroren.engine.centera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.engine.RemoteEngines;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.example.ArchiveExample;
import com.pelvidex.cfg.ASConfig;

/**
 * The centera engine with the Centera SDK replacement (stubs): blobs are named by the clip ID the pool gives, the
 * Document row keeps the content hash as its tag ID.
 */
public class CenteraEngineTest {

	@Test
	public void storesReadsAndDeletesOnCentera() throws Exception {
		ASConfig cfg = RemoteEngines.start("centera");
		// "centera1" is the pool name, which is also the pool's folder under stubs.root.
		final CTConfig ctcfg = (CTConfig) RemoteEngines.settings(cfg, "centera.server", "centera1",
				"centera.authMethod", "0");
		byte[] data = "col1,col2\r\n1,2\r\n".getBytes("UTF-8");
		String hash = ArchiveExample.part(cfg, "", "", "", data).getProperty("hash");
		final String clipID = RemoteEngines.storeAndRead(cfg, data);
		// The engine's ID is the clip ID, not the content hash.
		assertNotEquals(hash, clipID);
		assertTrue(StorageEngineFactory.getEngine("centera").getInstanceExists(ctcfg, hash)); // by the row's tag ID
		RemoteEngines.deleteTwice(cfg, clipID, () -> new RetainDBCenteraEngine(null).getInstanceExistWithClipID(ctcfg, clipID));

		File pool = new File(System.getProperty("stubs.root"), "centera1");
		// renameTo and createNewFile answer false instead of throwing, hence the assert. A plain
		// file sits where the pool folder was.
		assertTrue(pool.renameTo(new File(pool.getPath() + ".down")) && pool.createNewFile()); // unreachable
		assertFalse(StorageConfigFactory.testConnection("centera"));
	}
}
