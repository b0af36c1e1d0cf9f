/*
 * Exercises the datastore through its configuration object and direct SQL on the message database:
 * storing and deduplicating blobs, unknown ids, compression of small blobs into one zip, reaping
 * deleted ones, and writing into partitions. All tests share the static configuration, datastore
 * and URL set once in setUp, and switch the in-process configuration with
 * getInstanceAndSwitchIfNeeded between phases; blob ids are made from text so that SQL and file
 * paths can be built from them.
 */
package com.dorroren.datastore;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorroren.TestEnv;
import com.dorroren.caching.PartitionCache;
import com.dorroren.dao.Partition;
import com.dorroren.datastore.client.InProcessDataConfigurationFactory;
import com.dorroren.datastore.exceptions.DataStoreException;
import com.dorroren.datastore.impl.DataStoreImpl;
import com.dorroren.datastore.interfaces.Datastore;
import com.dorroren.datastore.model.DataStoreBlobID;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.example.ArchiveExample;
import com.dorroren.io.SStreamer;
import com.dorroren.message.dao.MessageStore;
import com.dorroren.tasks.TaskManager;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.cfg.ASConfig;

/**
 * The datastore (storage type datastore_process) by use, started as the README example starts the server: message
 * database dstore_msg, configuration database dstore_conf, archive in a temporary folder. The workers' thresholds
 * are lowered in src/test/resources/config/misc.properties.
 */
public class DataStoreTest {

	static ASConfig cfg;
	static DataStoreConfiguration ds;
	static Datastore store;
	/**
	 * JDBC URL of dstore_msg, used by rows for direct queries.
	 */
	static String url;

	@BeforeClass
	public static void setUp() throws Exception {
		url = TestEnv.newDatabase("dstore_msg");
		TestEnv.newDatabase("dstore_conf");
		cfg = TestEnv.newConfig(TestEnv.newFolder("dstore"), "dstore_msg", "dstore_conf");
		cfg.setStorageType("datastore_process");
		// The archive and backup folders are created before the server starts; the partition test
		// later reads partition.log from the backup folder.
		new File(cfg.getArchivePath()).mkdirs();
		new File(cfg.getBackupPath()).mkdirs();
		ArchiveExample.start(cfg);
		ds = (DataStoreConfiguration) InProcessDataConfigurationFactory.getInstanceAndSwitchIfNeeded(false, false);
		store = ds.getDataStore();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		InProcessDataConfigurationFactory.getInstanceAndSwitchIfNeeded(false, false);
		TaskManager.getInstance().stopBackgroundTasks();
	}

	static DataStoreBlobID id(String text) {
		// The id is the text's hash code as eight hex digits followed by d5: a hashCode() of 255
		// gives 000000ffd5, and a negative code gives its two's-complement digits.
		return new DataStoreBlobID(String.format("%08x", text.hashCode()) + "d5");
	}

	/** Adds text as a blob (its own "compressed" bytes) whose hash is id(text); returns the reference id. */
	static long add(String text, boolean instanceExists) throws Exception {
		byte[] data = text.getBytes("UTF-8");
		ASDoc doc = new ASDoc();
		// Hash, name and sizes all come from the text; size and compressed size are equal because
		// the bytes are stored as they are.
		doc.setHash(id(text).getId());
		doc.setFileName(text + ".txt");
		doc.setSize(data.length);
		doc.setCompressedSize(data.length);
		doc.setMeta(new Properties());
		// The tests show that instanceExists true fails when no reference exists and otherwise
		// returns the live reference's id instead of adding one.
		doc.getMeta().setProperty("instanceExists", String.valueOf(instanceExists));
		return store.add(new ByteArrayInputStream(data), id(text), doc);
	}

	static String get(DataStoreBlobID id) throws Exception {
		InputStream is = store.get(id);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new SStreamer().copy(is, os);
		return os.toString("UTF-8");
	}

	static List<String> rows(String sql) throws Exception {
		Connection c = DriverManager.getConnection(url, "postgres", "");
		try {
			List<String> out = new ArrayList<String>();
			ResultSet rs = c.createStatement().executeQuery(sql);
			while (rs.next()) {
				out.add(rs.getString(1));
			}
			return out;
		} finally {
			c.close();
		}
	}

	static String waitFor(String sql, String expected) throws Exception {
		String got = null;
		// Polls up to 60 times, half a second apart, so about 30 seconds, and returns the last
		// value read; callers assert on it, so a timeout shows up as a wrong value, and the query
		// must return a row since get(0) is read.
		for (int i = 0; i < 60 && !expected.equals(got = rows(sql).get(0)); i++) {
			Thread.sleep(500);
		}
		return got;
	}

	static File blobFile(String base, DataStoreBlobID id) {
		String h = id.getId();
		// Example: id 000000ffd5 lies at 00/00/000000ffd5.dat under base.
		return new File(base, h.substring(0, 2) + "/" + h.substring(2, 4) + "/" + h + ".dat");
	}

	static String in(List<String> texts) {
		StringBuilder sb = new StringBuilder();
		for (String t : texts) {
			// Builds an SQL list of quoted ids, such as ('ida','idb') for two texts: the first id
			// opens with (' and each later one with ','.
			sb.append(sb.length() == 0 ? "('" : "','").append(id(t).getId());
		}
		return sb.append("')").toString();
	}

	/** Adds four small blobs and hands them to a fresh compression thread, which zips three (its threshold). */
	static List<String> compressed(String prefix) throws Exception {
		InProcessDataConfigurationFactory.getInstanceAndSwitchIfNeeded(false, false);
		InProcessDataConfigurationFactory.getInstanceAndSwitchIfNeeded(false, true);
		List<String> texts = new ArrayList<String>();
		// The session is only for finding each blob's first non-deleted reference to submit with
		// it, and is closed even if an add fails.
		Session s = ds.getSessionFactory().openSession();
		try {
			for (int i = 0; i < 4; i++) {
				texts.add(prefix + i);
				add(prefix + i, false);
				ds.getCompression().submitToQueue(id(prefix + i),
						MessageStore.getInstance().dataStore(s).getFirstNonDeletedReferenceByHash(id(prefix + i).getId()));
			}
		} finally {
			s.close();
		}
		// Of the four blobs, three live references must end up in containers of type 1, which the
		// compression test shows are zip files; the fourth stays outside.
		assertEquals("3", waitFor("select count(*) from t_dsref r join t_dscontainer c on r.entity_id = c.entity_id"
				+ " where c.f_type = 1 and r.f_state = 0 and r.f_hash in " + in(texts), "3"));
		return texts;
	}

	@Test
	public void storeReadDedupe() throws Exception {
		// two parts of a message through the worker PUT handler, read back through the datastore_process engine
		byte[] body = "Hello Bob\r\n".getBytes("UTF-8"), csv = "a,b\r\n1,2\r\n".getBytes("UTF-8");
		Properties first = ArchiveExample.part(cfg, "dstore-1@example.com", "bodytext/plain", "body.txt", body);
		Properties second = ArchiveExample.part(cfg, "dstore-1@example.com", "text/csv", "report.csv", csv);
		for (Object[] p : new Object[][] { { first, body }, { second, csv } }) {
			String answer = ArchiveExample.put(cfg, (Properties) p[0], (byte[]) p[1], 2);
			assertTrue(answer, answer.contains("<status>OK"));
			assertArrayEquals((byte[]) p[1], ArchiveExample.read(cfg, ((Properties) p[0]).getProperty("hash")));
		}
		assertEquals("report.csv", store.info(new DataStoreBlobID(second.getProperty("hash"))).getFileName());

		// the same hash again: one reference, one file
		long ref = add("same blob", false);
		// A second add of the same hash returns the same reference id, and leaves one t_dsref row
		// and one file in the blob's folder.
		assertEquals(ref, add("same blob", false));
		assertEquals("same blob", get(id("same blob")));
		assertEquals("same blob.txt", store.info(id("same blob")).getFileName());
		assertTrue(store.exists(id("same blob")));
		assertEquals(Arrays.asList("1"), rows("select count(*) from t_dsref where f_hash = '" + id("same blob") + "'"));
		assertEquals(1, blobFile(cfg.getArchivePath(), id("same blob")).getParentFile().list().length);

		// unknown ids
		assertEquals("", get(id("never stored")));
		assertFalse(store.exists(id("never stored")));
		assertEquals("nonexistent", store.info(id("never stored")).getBasePath());
		assertEquals(DataStoreImpl.DELETE_NODBREF, store.delete(id("never stored")));
		try {
			add("never stored", true);
			fail("a worker's instanceExists needs a reference to bind to");
		} catch (DataStoreException e) {
			assertEquals(Arrays.asList("0"), rows("select count(*) from t_dsref where f_hash = '" + id("never stored") + "'"));
		}
	}

	@Test
	public void compression() throws Exception {
		List<String> texts = compressed("small blob ");
		for (String t : texts) {
			assertEquals(t, get(id(t)));
		}
		// Joining path and file count gives one row per distinct container; a single row ending
		// .zip 3 means all three compressed blobs share one zip, and splitting on the space gives
		// its path under the archive.
		List<String> zips = rows("select distinct c.f_path || ' ' || c.f_fileCount from t_dscontainer c join t_dsref r"
				+ " on r.entity_id = c.entity_id where c.f_type = 1 and r.f_hash in " + in(texts));
		assertEquals(1, zips.size());
		assertTrue(zips.get(0).endsWith(".zip 3"));
		assertTrue(new File(cfg.getArchivePath(), zips.get(0).split(" ")[0]).isFile());

		// a worker's instanceExists binds to the live reference (in the zip), not to the replaced file's
		for (String t : texts) {
			// add(t, true) must return the one live reference id, including for the fourth,
			// uncompressed blob.
			assertEquals(rows("select ds_reference_id from t_dsref where f_state = 0 and f_hash = '" + id(t) + "'"),
					Arrays.asList(String.valueOf(add(t, true))));
		}
	}

	@Test
	public void reaping() throws Exception {
		List<String> texts = compressed("reaped blob ");
		String zip = rows("select distinct c.f_path from t_dscontainer c join t_dsref r on r.entity_id = c.entity_id"
				+ " where c.f_type = 1 and r.f_hash in " + in(texts)).get(0);
		// The configuration is switched back to (false, false) before deleting, and to (true,
		// true) only after the usage has been reset.
		InProcessDataConfigurationFactory.getInstanceAndSwitchIfNeeded(false, false);
		for (String t : texts) {
			assertEquals(DataStoreImpl.DELETE_OK, store.delete(id(t)));
			assertFalse(store.exists(id(t)));
		}
		// the reaper takes deleted blobs unused for 30 minutes
		rows("update t_dsref set f_usage = 0 where f_hash in " + in(texts) + " returning 1");
		InProcessDataConfigurationFactory.getInstanceAndSwitchIfNeeded(true, true);
		// Once no reference is left for the texts, the zip's container row, the zip file and every
		// loose blob file must be gone as well.
		assertEquals("0", waitFor("select count(*) from t_dsref where f_hash in " + in(texts), "0"));
		assertEquals(Arrays.asList("0"), rows("select count(*) from t_dscontainer where f_path = '" + zip + "'"));
		assertFalse(new File(cfg.getArchivePath(), zip).exists());
		for (String t : texts) {
			assertFalse(t, blobFile(cfg.getArchivePath(), id(t)).exists());
		}
	}

	static Partition partition(String path, long beginTime) {
		Partition p = new Partition();
		p.setServerID(cfg.getServerID());
		p.setPath(path);
		p.setBeginTime(beginTime);
		return p;
	}

	@Test
	public void partitions() throws Exception {
		add("blob before the partitions", false); // the partition cache is loaded before they are saved
		String old = cfg.getBasePath() + "/p-old", recent = cfg.getBasePath() + "/p-recent";
		// The old partition begins at time 0 and the recent one an hour ago, in seconds; the new
		// blob must land under the recent one.
		PartitionCache.getInstance().saveToDB(Arrays.asList(partition(old, 0),
				partition(recent, System.currentTimeMillis() / 1000 - 3600)), "admin");
		try {
			assertEquals(Arrays.asList("2"), rows("select count(*) from t_partitions"));
			add("blob in a partition", false);
			assertTrue(blobFile(recent, id("blob in a partition")).isFile());
			assertEquals("blob in a partition", get(id("blob in a partition")));
			String log = new String(Files.readAllBytes(new File(cfg.getBackupPath(), "partition.log").toPath()), "UTF-8");
			assertTrue(log, log.contains("path=" + recent));
		} finally {
			// Saving an empty list leaves t_partitions without these entries, so later tests write
			// into the archive path again.
			PartitionCache.getInstance().saveToDB(new ArrayList<Partition>(), "admin");
		}
	}
}
