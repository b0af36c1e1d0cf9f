package com.dorroren.engine.livelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.engine.RemoteEngines;
import com.dorroren.example.ArchiveExample;
import com.pelvidex.cfg.ASConfig;

/** The write-only livelink engine with the Livelink SDK replacement (stubs): folders and documents as files. */
public class LivelinkEngineTest {

	@Test
	public void storesADocumentInTheMailboxFolder() throws Exception {
		ASConfig cfg = RemoteEngines.start("livelink");
		// "ll1" is the server's folder under stubs.root; the password is checked as a loaded field
		// like the rest.
		RemoteEngines.settings(cfg, "livelink.server", "ll1", "livelink.admin", "Admin", "livelink.pass", "secret");
		byte[] data = "col1,col2\r\n1,2\r\n".getBytes("UTF-8");
		Properties meta = ArchiveExample.part(cfg, "m1@livelink", "text/csv", "report.csv", data);
		// The last backslash-separated part, Inbox, becomes the folder under E-Mail.
		meta.setProperty("llMainMailDirPath", "\\Mailbox\\Inbox");
		String answer = ArchiveExample.put(cfg, meta, data, 2);
		assertTrue(answer, answer.contains("<status>OK</status>"));

		// the user's e-mail volume gets the message's folder (named by its subject) and the document in it
		File server = new File(System.getProperty("stubs.root"), "ll1");
		File document = new File(server, "Users/bob/E-Mail/Inbox/Quarterly report/report.csv");
		// report.csv above is a folder. The content sits in its subfolder 1 under the same file
		// name.
		assertArrayEquals(data, Files.readAllBytes(new File(document, "1/report.csv").toPath()));

		// renameTo and createNewFile answer false instead of throwing. A plain file where the
		// server folder was makes it unreachable.
		assertTrue(server.renameTo(new File(server.getPath() + ".down")) && server.createNewFile()); // unreachable
		assertFalse(StorageConfigFactory.testConnection("livelink"));
	}
}
