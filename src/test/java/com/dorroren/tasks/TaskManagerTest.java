/*
 * Starts a standard engine with exportXML on and checks its background tasks. Each stored document
 * gets an XML export below the archive path and a line in a mapping file. The second test holds
 * the mapping file's lock so that one task blocks and the next waits in the queue. It then stops
 * the tasks, checks that the queue was saved to the backup folder, restarts, and waits until the
 * queued task has run and the saved file is gone. Both tests share one server started in start.
 */
package com.dorroren.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorroren.TestEnv;
import com.dorroren.caching.URILock;
import com.dorroren.example.ArchiveExample;
import com.pelvidex.cfg.ASConfig;

/** The background tasks of the standard engine with ASConfig exportXML on: XML export, mapping file, kept queue. */
public class TaskManagerTest {

	private static ASConfig cfg;

	@BeforeClass
	public static void start() throws Exception {
		cfg = TestEnv.newServer("local_task");
		cfg.setServerID("srv1");
		// Export is switched on, and the XML and backup folders exist, before the engine starts.
		cfg.setExportXML(true);
		new File(cfg.getXmlPath()).mkdirs();
		new File(cfg.getBackupPath()).mkdirs();
		ArchiveExample.start(cfg);
	}

	private static String put(String text) throws Exception {
		byte[] data = text.getBytes("UTF-8");
		Properties meta = ArchiveExample.part(cfg, text + "@test", "bodytext/plain", "body.txt", data);
		String answer = ArchiveExample.put(cfg, meta, data, 2);
		assertTrue(answer, answer.contains("<status>OK</status>"));
		// The hash comes from the metadata built by part; the tests use it to find the mapping
		// file and export.
		return meta.getProperty("hash");
	}

	private static File mapping(String hash) {
		// The file name uses the first two hash characters: a hash starting "ab" maps to
		// mapping.ab.xml.
		return new File(cfg.getXmlPath(), "mapping." + hash.substring(0, 2) + ".xml");
	}

	/** Waits for the mapping line of the document; returns the hash of its XML export. */
	private static String xmlHash(String hash) throws Exception {
		// The export hash is 40 hex characters; the file is polled up to 100 times, 100 ms apart
		// (about 10 s), as the task runs in the background.
		Pattern line = Pattern.compile("<map docHash=\"" + hash + "\" xmlHash=\"([0-9a-f]{40})\" time=\"\\d+\" />");
		for (int i = 0; i < 100; i++) {
			if (mapping(hash).isFile()) {
				Matcher m = line.matcher(FileUtils.readFileToString(mapping(hash), "UTF-8"));
				if (m.find()) {
					return m.group(1);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no mapping line for " + hash);
	}

	@Test
	public void exportsTheXmlAndRecordsItInTheMappingFile() throws Exception {
		String hash = put("exported");
		String x = xmlHash(hash);
		// The export sits in two folders named by the XML hash: "abcd…" gives ab/cd/abcd….xml
		// below the archive path.
		File export = new File(cfg.getArchivePath(), x.substring(0, 2) + "/" + x.substring(2, 4) + "/" + x + ".xml");
		String xml = FileUtils.readFileToString(export, "UTF-8");
		assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<property name=\"hash\" value=\"" + hash + "\"/>"));
		assertTrue(FileUtils.readFileToString(mapping(hash), "UTF-8").startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<mapping>"));
	}

	@Test
	public void aQueuedTaskIsKeptOverARestartAndThenRuns() throws Exception {
		String busy = "busy";
		// Only the hash is needed here; the test relies on it matching the one put("busy") gets,
		// so that it names the same mapping file.
		String busyHash = ArchiveExample.part(cfg, "x", "", "", busy.getBytes("UTF-8")).getProperty("hash");
		String mappingLock = mapping(busyHash).getPath();
		// While the test holds this lock, the task for "busy" waits, which keeps the task for
		// "queued" in the queue.
		assertTrue(URILock.reserveURI(mappingLock)); // the first task waits for this lock
		put(busy);
		String hash = put("queued");
		TaskManager tm = TaskManager.getInstance();
		// Polls up to 100 times, 50 ms apart, for the queue to reach one task.
		for (int i = 0; i < 100 && tm.getQueueSize() != 1; i++) {
			Thread.sleep(50);
		}
		assertEquals(1, tm.getQueueSize());

		tm.stopBackgroundTasks(); // as the server stops: the waiting task is interrupted, the queue is saved
		URILock.releaseURI(mappingLock);
		File saved = new File(cfg.getBackupPath(), "srv1.task.xml");
		assertTrue(saved.isFile());
		// Both hashes may share a mapping file, so the test checks that the queued hash has no
		// line yet, not only whether the file exists.
		assertFalse(mapping(hash).isFile() && FileUtils.readFileToString(mapping(hash), "UTF-8").contains(hash));

		// init reloads the saved queue; the queued task then writes its mapping line, and the
		// saved file is removed.
		assertTrue(tm.init()); // as the server starts
		xmlHash(hash);
		assertFalse(saved.exists());
	}
}
