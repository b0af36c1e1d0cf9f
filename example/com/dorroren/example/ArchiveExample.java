package com.dorroren.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.hibernate.Session;

import com.dorroren.archive.StoreEmail;
import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.cfg.StorageConfigFactory.Capability;
import com.dorroren.dao.social.Document;
import com.dorroren.db.config.ConfigDB;
import com.dorroren.engine.EngineUtils;
import com.dorroren.engine.StorageEngine;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.engine.broker.MockStorageBroker;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.hibernate.SpecialDB;
import com.dorroren.io.StreamUtils;
import com.dorroren.tasks.TaskManager;
import com.dorroren.utils.Service;
import com.dorroren.utils.XMLConfig;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.archive.StorageInfo;
import com.pelvidex.cfg.ASConfig;

/**
 * The README example: it does the archiving server's part, and no more. It reads an ASConfig.cfg, prepares the
 * databases and the background tasks as the server does at start-up, hands the storage layer the broker the server
 * would hand in, sends two parts of one message in the worker's wire format to the PUT handler, prints the answers,
 * then reads each part back through the engine that ASConfig's storageType names.
 *
 * Usage: ArchiveExample [path/to/ASConfig.cfg [storageType [engine.setting=value ...]]]: a storage type other than
 * the file's is used with the engine settings given, saved in the configuration database as the settings page does.
 */
public class ArchiveExample {

	/** Stand-in for the server's broker: the index takes new items, and the worker password is ASConfig's. */
	public static class ServerBroker extends MockStorageBroker {
		/**
		 * Always true, so handlePUT never takes its index-full path and answers ABORT.
		 */
		public boolean indexNotFull() {
			return true;
		}

		/**
		 * Compares against the configuration that start() injected, and part() sends that same
		 * password, so every part here passes the access check.
		 */
		public boolean checkAccess(String id, int workerType, String password) {
			return ASConfig.getCfg().getWorkerPass().equals(password);
		}
	}

	public static void main(String[] args) throws Exception {
		// With no arguments the configuration is read from example/ASConfig.cfg.
		ASConfig cfg = (ASConfig) XMLConfig.deserializeXMLFromDisk(new File(args.length > 0 ? args[0] : "example/ASConfig.cfg"));
		// The storage type is overridden before start(), so the injected configuration and every
		// later lookup use the override.
		if (args.length > 1) {
			cfg.setStorageType(args[1]);
		}
		// Stays 1 unless every step below completes; the finally block exits with it.
		int status = 1;
		try {
			start(cfg);
			if (args.length > 1) {
				Map<String, String> settings = new HashMap<String, String>();
				for (int i = 2; i < args.length; i++) {
					// Splits at the first '=' only, so a value may contain '='. An argument
					// without '=' throws, which ends the run with status 1.
					settings.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
				}
				settings(cfg, settings);
				System.out.println("testConnection: " + StorageConfigFactory.testConnection(cfg.getStorageType()));
			}

			byte[] body = "From: alice@example.com\r\nTo: bob@example.com\r\nSubject: Quarterly report\r\n\r\nHello Bob, the report is attached.\r\n".getBytes("UTF-8");
			byte[] attachment = "col1,col2\r\n1,2\r\n3,4\r\n".getBytes("UTF-8");
			Properties first = part(cfg, "msg-0001@example.com", "bodytext/plain", "body.txt", body);
			Properties second = part(cfg, "msg-0001@example.com", "text/csv", "report.csv", attachment);
			// Only the attachment carries a content ID.
			second.setProperty("contentID", "report.csv@example.com");

			// API version 2 is the lowest one handlePUT archives; below 2 it drains the stream and
			// answers "ABORT:".
			System.out.println("PUT body:       " + put(cfg, first, body, 2));
			System.out.println("PUT attachment: " + put(cfg, second, attachment, 2));
			// Parts are read back only when the engine has the view_item capability.
			if (StorageConfigFactory.hasCapability(Capability.view_item, cfg.getStorageType())) {
				// The hash is the MD5 hex that part() computed from the uncompressed bytes.
				System.out.println("read body:       " + new String(read(cfg, first.getProperty("hash")), "UTF-8"));
				System.out.println("read attachment: " + new String(read(cfg, second.getProperty("hash")), "UTF-8"));
			}

			status = 0;
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// Runs even after a failure, so background tasks and the session factory are shut down
			// before the process exits with status.
			TaskManager.getInstance().stopBackgroundTasks();
			HibernateUtil.destroySessionFactoryPermanently();
			System.exit(status);
		}
	}

	/**
	 * What the server does at start-up: its settings, the database schemas with their triggers and indexes, its
	 * broker, the background tasks.
	 */
	public static void start(ASConfig cfg) throws Exception {
		// Must come first: ServerBroker.checkAccess and StoreEmail.populateDocument read
		// ASConfig.getCfg().
		ASConfig.injectCfg(cfg);
		HibernateUtil.checkAndUpdateSchema(HibernateUtil.generateConfigration(cfg));
		new SpecialDB(HibernateUtil.getSessionFactory(cfg), cfg.getDBDriver()).optimize(false, -1);
		// The configuration database is set up only when a URL for it is configured.
		if (Service.hasLength(cfg.getConfDBURL())) {
			ConfigDB.getInstance().setup(cfg, false);
		}
		// handlePUT takes its broker from EngineUtils, so it has to be set before any PUT.
		EngineUtils.setBroker(new ServerBroker());
		TaskManager.getInstance().init();
	}

	/**
	 * What the server's settings page does for the engine of ASConfig's storageType: saves the settings (keys
	 * "engine.field") in the configuration database, loads them back and starts the engine with them.
	 */
	public static StorageConfig settings(ASConfig cfg, Map<String, String> request) throws Exception {
		Class<?> type = StorageConfigFactory.getConfig(cfg.getStorageType()).getClass();
		// Invoked with a null target, so saveMap and reloadCfg must be static methods of the
		// engine's config class; otherwise invoke throws.
		type.getMethod("saveMap", Class.class, Map.class).invoke(null, type, request);
		StorageConfig loaded = (StorageConfig) type.getMethod("reloadCfg").invoke(null);
		// Restarts the engine with the reloaded settings, not with the request map.
		StorageEngineFactory.getEngine(cfg.getStorageType()).init(loaded);
		return loaded;
	}

	/** The metadata a worker sends with one part of a message in the mailbox of user "bob". */
	public static Properties part(ASConfig cfg, String msgid, String contentType, String filename, byte[] data)
			throws Exception {
		Properties meta = new Properties();
		meta.setProperty("msgid", msgid);
		meta.setProperty("uuid", "bob-uuid");
		meta.setProperty("userid", "bob");
		meta.setProperty("archiverID", "worker1");
		meta.setProperty("password", cfg.getWorkerPass());
		meta.setProperty("jobid", "job1");
		meta.setProperty("emailSystem", "exchange");
		meta.setProperty("abSystem", "exchange");
		meta.setProperty("dirPath", "\\Mailbox\\Inbox");
		meta.setProperty("dirPathIDStr", "\\Mailbox\\Normal");
		meta.setProperty("itemTypeString", "Mail");
		meta.setProperty("boxTypeString", "Incoming");
		meta.setProperty("subject", "Quarterly report");
		meta.setProperty("from", "alice@example.com");
		meta.setProperty("senderDisplay", "Alice");
		meta.setProperty("recipients", "0:Bob:bob@example.com");
		meta.setProperty("created", "1700000000");
		meta.setProperty("delivered", "1700000100");
		meta.setProperty("contentType", contentType);
		meta.setProperty("filename", filename);
		// Uncompressed length; put() adds the gzip length as compressedSize.
		meta.setProperty("filesize", String.valueOf(data.length));
		StringBuilder hash = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			// Two lowercase hex digits per byte, negative bytes included: 0x0a gives "0a" and -1
			// gives "ff". The 16 MD5 bytes give 32 characters.
			hash.append(String.format("%02x", b));
		}
		meta.setProperty("hash", hash.toString());
		return meta;
	}

	/** Sends one part as a worker does (metadata line, gzip body, five flush bytes); returns the handler's answer. */
	public static String put(ASConfig cfg, Properties meta, byte[] data, int apiVersion) throws Exception {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream zos = new GZIPOutputStream(gz);
		zos.write(data);
		zos.close();
		// Must be set before the line is built, because handlePUT reads exactly this many body
		// bytes after the line.
		meta.setProperty("compressedSize", String.valueOf(gz.size()));
		StringBuilder line = new StringBuilder();
		for (Map.Entry<Object, Object> e : meta.entrySet()) {
			// Encoding keeps '&' and '=' inside values from splitting entries; "\Mailbox\Inbox"
			// goes out as "%5CMailbox%5CInbox". Entries follow Properties' iteration order.
			line.append(line.length() == 0 ? "" : "&").append(URLEncoder.encode((String) e.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
		}
		// The CRLF ends the metadata line that handlePUT reads before the body.
		line.append("\r\n");
		byte[] head = line.toString().getBytes("UTF-8");
		// The stream is the metadata line, then the gzip body, then five zero bytes that
		// drainStream discards.
		InputStream in = new SequenceInputStream(new SequenceInputStream(new ByteArrayInputStream(head),
				new ByteArrayInputStream(gz.toByteArray())), new ByteArrayInputStream(new byte[5]));
		StringWriter out = new StringWriter();
		// The length is the sum of the three pieces; for example, a 300-byte line and a 60-byte
		// body give 365.
		StoreEmail.handlePUT(cfg, in, head.length + gz.size() + 5, apiVersion, new StorageInfo("127.0.0.1", true, true),
				out, meta.getProperty("emailSystem", "exchange"), meta.getProperty("abSystem", "exchange"));
		return out.toString();
	}

	/**
	 * Reads a stored part back through the engine, as the server does for its Document row (found by its hash, or
	 * by its tag ID where the engine names the blob with its own device ID).
	 */
	public static byte[] read(ASConfig cfg, String hash) throws Exception {
		StorageEngine engine = StorageEngineFactory.getEngine(cfg.getStorageType());
		Session session = HibernateUtil.getSessionFactory(cfg).openSession();
		try {
			// One parameter matches either column. uniqueResult throws if more than one row
			// matches.
			Document doc = (Document) session.createQuery("from Document where hash = :hash or tagID = :hash")
					.setString("hash", hash).uniqueResult();
			engine.setDocument(doc);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// With no matching row, the hash itself names the blob.
			InputStream is = engine.getDocument(StorageConfigFactory.getConfig(cfg.getStorageType()), doc == null ? hash : doc.getHash());
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) != -1) {
					bytes.write(buf, 0, n);
				}
			} finally {
				// The stream is closed before the session that found its row.
				StreamUtils.close(is);
			}
			return bytes.toByteArray();
		} finally {
			session.close();
		}
	}
}
