/*
 * Archives three parts on the standard engine, removes the third part's blob file, empties the
 * file engine's target folder, and runs CopyEngine with the shipped copy.properties redirected to
 * this test's database and folders. The run must report OK, give the file engine exact copies of
 * the two readable blobs, skip the third, and mark the copied Document rows. A second run with one
 * more unreadable blob and errors.max of 1 must stop with TOO_MANY_ERRORS and leave every row
 * unchanged.
 */
package com.dorroren.engine.copy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.Test;

import com.dorroren.TestEnv;
import com.dorroren.engine.StorageEngine;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.engine.copy.CopyEngine.CopyResult;
import com.dorroren.example.ArchiveExample;
import com.pelvidex.cfg.ASConfig;

/** Copying the blobs of messages archived by the README example from the standard engine to the file engine. */
public class CopyEngineTest {

	@Test
	public void copiesEachReadableBlobAndPointsItsDocumentRowAtIt() throws Exception {
		ASConfig cfg = TestEnv.newServer("bench_copy");
		ArchiveExample.start(cfg);
		byte[][] data = new byte[3][];
		String[] hash = new String[3];
		for (int i = 0; i < 3; i++) {
			data[i] = ("Subject: part " + i + "\r\n\r\nbody of part " + i + "\r\n").getBytes("UTF-8");
			Properties meta = ArchiveExample.part(cfg, "m1@test", "text/plain", "p" + i + ".txt", data[i]);
			ArchiveExample.put(cfg, meta, data[i], 2);
			hash[i] = meta.getProperty("hash");
		}
		// Only the file goes; its Document row stays, so the copy meets a row whose blob it cannot
		// read.
		blob(cfg, hash[2]).delete(); // a source that cannot be read
		File target = new File(ResourceBundle.getBundle("config/storageconfig").getString("file.test.path"));
		target.mkdirs();
		// Emptied so that the absence check on the third blob cannot see a leftover file.
		for (File f : target.listFiles()) {
			f.delete();
		}

		Properties p = new Properties(); // the shipped settings (standard -> file), on this test's database and folders
		try (InputStream in = CopyEngine.class.getResourceAsStream("/config/copy.properties")) {
			p.load(in);
		}
		p.setProperty("db.url", cfg.getDBURL());
		p.setProperty("source.standard.basepath", cfg.getBasePath());
		p.setProperty("source.standard.archivepath", cfg.getArchivePath());
		p.setProperty("rows.per.page", "1");
		assertEquals(CopyResult.OK, new CopyEngine(p).performCopy());

		// Copied rows print with a tag ID of one space, shown as [ ], while the unreadable row
		// keeps a null tag ID and prints as null.
		assertEquals(hash[0] + ":[ ] " + hash[1] + ":[ ] " + hash[2] + ":null", rows(cfg));
		StorageEngine file = StorageEngineFactory.getEngine("file");
		for (int i = 0; i < 2; i++) {
			byte[] dat = Files.readAllBytes(blob(cfg, hash[i]).toPath()); // header, NUL, compressed blob
			// ISO-8859-1 maps each byte to one char, so the index of the first NUL is also its
			// byte offset; the bytes after it must equal what the file engine returns as
			// compressed.
			int nul = new String(dat, "ISO-8859-1").indexOf('\0');
			assertArrayEquals(Arrays.copyOfRange(dat, nul + 1, dat.length), file.getCompressedDocument(cfg, hash[i]).readAllBytes());
			assertArrayEquals(data[i], file.getDocument(cfg, hash[i]).readAllBytes());
		}
		assertFalse(new File(target, hash[2] + ".dat").exists());

		// more unreadable blobs than errors.max allows: it stops and keeps the rows as they were
		blob(cfg, hash[0]).delete();
		p.setProperty("errors.max", "1");
		assertEquals(CopyResult.TOO_MANY_ERRORS, new CopyEngine(p).performCopy());
		assertEquals(hash[0] + ":[ ] " + hash[1] + ":[ ] " + hash[2] + ":null", rows(cfg));
	}

	private static File blob(ASConfig cfg, String hash) {
		// Two folder levels come from the hash's first and second character pairs: a hash starting
		// ab12 lies in ab/12 under the archive path, named the hash plus .dat.
		return new File(cfg.getArchivePath(), hash.substring(0, 2) + "/" + hash.substring(2, 4) + "/" + hash + ".dat");
	}

	private static String rows(ASConfig cfg) throws Exception {
		try (Connection c = DriverManager.getConnection(cfg.getDBURL(), TestEnv.PG_USER, "")) {
			// Concatenating a null tagID gives null, which coalesce turns into the word null;
			// string_agg joins all rows in document_id order, separated by spaces.
			ResultSet rs = c.createStatement().executeQuery("select string_agg(hash || ':' || coalesce('[' || tagID || ']',"
					+ " 'null'), ' ' order by document_id) from t_document");
			rs.next();
			return rs.getString(1);
		}
	}
}
