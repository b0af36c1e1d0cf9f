/*
 * Checks how ASConfig.getCfg loads an ASConfig written as XML by XStreamHelper under the
 * retain.server.home folder. Saved fields come back, and a file with an unknown element and
 * missing fields still loads with defaults. A truncated file fails with an IllegalStateException
 * that names the file. home sets the property and creates WEB-INF/cfg before each test, and reset
 * clears both the property and the injected config so each test loads from disk afresh.
 */
package com.pelvidex.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dorroren.TestEnv;
import com.dorroren.utils.XStreamHelper;

/** ASConfig saved as ${retain.server.home}/WEB-INF/cfg/ASConfig.cfg and read back by getCfg, as the server does. */
public class ASConfigTest {

	private File cfgFile;

	@Before
	public void home() throws Exception {
		File home = TestEnv.newFolder("infra-cfg");
		cfgFile = new File(home, "WEB-INF/cfg/ASConfig.cfg");
		cfgFile.getParentFile().mkdirs();
		System.setProperty("retain.server.home", home.getPath());
	}

	@After
	public void reset() {
		ASConfig.injectCfg(null);
		System.clearProperty("retain.server.home");
	}

	@Test
	public void savedSettingsLoadBack() throws Exception {
		ASConfig saved = TestEnv.newConfig(cfgFile.getParentFile(), "infra_msg", "infra_conf");
		// A non-ASCII password checks that the file round-trips through UTF-8.
		saved.setMailPassword("pässwörd");
		saved.setIndexURI(new URI("http://index:8983/solr"));
		saved.maxAgeInDays = 3;
		saved.logCompressingEnabled = false;
		XStreamHelper.toXMLFile(saved, cfgFile.getPath());
		assertTrue(new String(Files.readAllBytes(cfgFile.toPath()), "UTF-8").startsWith("<com.pelvidex.cfg.ASConfig>"));

		// Injects null first, so the getCfg below returns a loaded config that is not the saved
		// object itself.
		ASConfig.injectCfg(null);
		ASConfig loaded = ASConfig.getCfg("/RetainServer");
		assertNotSame(saved, loaded);
		assertEquals(saved.getServerID(), loaded.getServerID());
		assertEquals(saved.getDBURL(), loaded.getDBURL());
		assertEquals(saved.getConfDBURL(), loaded.getConfDBURL());
		assertEquals(saved.getArchivePath(), loaded.getArchivePath());
		assertEquals("standard", loaded.getStorageType());
		assertEquals("pässwörd", loaded.getMailPassword());
		assertEquals(saved.getIndexURI(), loaded.getIndexURI());
		assertEquals(3, loaded.maxAgeInDays);
		assertFalse(loaded.logCompressingEnabled);
		// webPath is the context path passed to getCfg followed by /Manager.
		assertEquals("/RetainServer/Manager", loaded.webPath());
	}

	@Test
	public void fileOfAnotherVersionLoads() throws Exception {
		FileOutputStream out = new FileOutputStream(cfgFile);
		// retiredSetting is an element ASConfig doesn't declare, and indexEngine is absent; the
		// load keeps serverID and storageType and gives lucene for the index engine.
		out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<com.pelvidex.cfg.ASConfig>\n"
				+ "  <serverID>S1</serverID>\n  <retiredSetting>x</retiredSetting>\n"
				+ "  <storageType>datastore_process</storageType>\n</com.pelvidex.cfg.ASConfig>\n").getBytes("UTF-8"));
		out.close();
		ASConfig loaded = ASConfig.getCfg();
		assertEquals("S1", loaded.getServerID());
		assertEquals("datastore_process", loaded.getStorageType());
		assertEquals("lucene", loaded.getIndexEngine());
	}

	@Test
	public void unreadableFileIsReported() throws Exception {
		// The file ends inside serverID, so the XML is not well formed.
		Files.write(cfgFile.toPath(), "<com.pelvidex.cfg.ASConfig>\n  <serverID>S1".getBytes("UTF-8"));
		try {
			ASConfig.getCfg();
			fail("no error for " + cfgFile);
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(cfgFile.getName()));
		}
	}
}
