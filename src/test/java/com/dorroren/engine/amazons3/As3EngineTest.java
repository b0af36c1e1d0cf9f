/*
 * Starts s3rver on port 4568 in a folder of its own and drives the amazon engine through the
 * shared RemoteEngines steps: saved settings, a store and read back, and a double delete. A
 * seven-byte part is then stored and its info read directly. The server stops in finally, after
 * which the connection test must fail.
 */
package com.dorroren.engine.amazons3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

import com.dorroren.TestEnv;
import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.engine.RemoteEngines;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.example.ArchiveExample;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.cfg.ASConfig;

/** The amazon engine against npm's s3rver, where jets3t.properties (test resources) points jets3t. */
public class As3EngineTest {

	@Test
	public void storesReadsAndDeletesOnS3() throws Exception {
		Process s3 = RemoteEngines.startNode(4568, "s3rver", "-d", TestEnv.newFolder("s3rver").getPath(), "-a",
				"127.0.0.1", "-p", "4568", "--allow-mismatched-signatures"); // s3rver 3.7 misreads v2 signatures
		try {
			ASConfig cfg = RemoteEngines.start("amazon");
			final As3Config s3cfg = (As3Config) RemoteEngines.settings(cfg, "amazon.accesskey", "S3RVER",
					"amazon.secretkey", "S3RVER", "amazon.customerdomain", "example.com");
			final String id = RemoteEngines.storeAndRead(cfg, "col1,col2\r\n1,2\r\n".getBytes("UTF-8"));
			RemoteEngines.deleteTwice(cfg, id, () -> new As3DBEngine(null).getInstanceExists(s3cfg, id));

			// seven bytes, the size of the empty document's placeholder
			byte[] seven = "1,2\r\n3\n".getBytes("UTF-8");
			Properties meta = ArchiveExample.part(cfg, "m2@amazon", "text/csv", "seven.csv", seven);
			assertTrue(ArchiveExample.put(cfg, meta, seven, 2).contains("<status>OK</status>"));
			// Reads the info from a new engine by the Document row's hash, without storeAndRead's
			// retry loop.
			ASDoc info = new As3DBEngine(null).getDocumentInfo(s3cfg, RemoteEngines.documentId(cfg, meta.getProperty("hash")));
			assertEquals("seven.csv", info.getFileName());
			// The file name is checked as well, since a placeholder would match this size on its
			// own.
			assertEquals(7, info.getSize());
		} finally {
			RemoteEngines.stop(s3);
		}
		assertFalse(StorageConfigFactory.testConnection("amazon"));
	}
}
