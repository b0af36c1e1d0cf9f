/*
 * Starts azurite's blob service on port 10000 in its own folder and points the azure engine at it
 * with the development account. It then runs the shared settings, store-and-read and double-delete
 * steps.
 */
package com.dorroren.engine.azure;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.dorroren.TestEnv;
import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.engine.RemoteEngines;
import com.pelvidex.cfg.ASConfig;

/** The azure engine against npm's azurite (its well-known development account). */
public class AzureEngineTest {

	@Test
	public void storesReadsAndDeletesOnAzure() throws Exception {
		Process azurite = RemoteEngines.startNode(10000, "azurite-blob", "--blobHost", "127.0.0.1", "--blobPort",
				"10000", "-l", TestEnv.newFolder("azurite").getPath(), "--skipApiVersionCheck", "--disableTelemetry");
		try {
			ASConfig cfg = RemoteEngines.start("azure");
			final AzureConfig acfg = (AzureConfig) RemoteEngines.settings(cfg, "azure.accountname", "devstoreaccount1",
					"azure.accountkey", "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==",
					"azure.container", "archive", "azure.endpoint", "http://127.0.0.1:10000/devstoreaccount1");
			final String id = RemoteEngines.storeAndRead(cfg, "col1,col2\r\n1,2\r\n".getBytes("UTF-8"));
			// deleteTwice calls this lambda before and after the first delete to ask whether the
			// blob is still there.
			RemoteEngines.deleteTwice(cfg, id, () -> new AzureEngine(null).getInstanceExists(acfg, id));
		} finally {
			RemoteEngines.stop(azurite);
		}
		// Runs only after finally has stopped azurite, so there is nothing left to connect to.
		assertFalse(StorageConfigFactory.testConnection("azure"));
	}
}
