package com.dorroren;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import com.pelvidex.cfg.ASConfig;

/**
 * Test fixture: fresh PostgreSQL databases on this machine and an ASConfig whose folders lie in a temporary folder.
 */
public class TestEnv {

	/**
	 * The host and port come from -Dtest.pg, otherwise the local default port.
	 */
	public static final String PG_HOST = System.getProperty("test.pg", "127.0.0.1:5432");
	public static final String PG_USER = "postgres";

	/** Database names get the checkout's folder name, so that test runs in two checkouts do not meet. */
	private static final String SUFFIX = "_" + new File(System.getProperty("user.dir")).getName().toLowerCase()
			.replaceAll("[^a-z0-9]", "");

	public static String url(String database) {
		// The maintenance database postgres keeps its name; others get SUFFIX, so storeemail_msg
		// in a checkout folder named My-App becomes storeemail_msg_myapp.
		return "jdbc:postgresql://" + PG_HOST + "/" + (database.equals("postgres") ? database : database + SUFFIX);
	}

	/** Drops and creates the database; returns its JDBC URL. */
	public static String newDatabase(String name) throws SQLException {
		// This connects to postgres because PostgreSQL cannot drop the database a session is
		// connected to.
		Connection c = DriverManager.getConnection(url("postgres"), PG_USER, "");
		try {
			Statement st = c.createStatement();
			// FORCE ends sessions still connected to the database, so leftover connections do not
			// block the drop.
			st.execute("DROP DATABASE IF EXISTS " + name + SUFFIX + " WITH (FORCE)");
			st.execute("CREATE DATABASE " + name + SUFFIX);
		} finally {
			c.close();
		}
		return url(name);
	}

	public static File newFolder(String prefix) throws IOException {
		// Each call makes a new, uniquely named folder.
		return Files.createTempDirectory(prefix).toFile();
	}

	/**
	 * An ASConfig for the given message and configuration databases (null: none), its paths under base, storage
	 * type standard; it is made the shared configuration (ASConfig.getCfg()).
	 */
	public static ASConfig newConfig(File base, String messageDB, String configDB) {
		ASConfig cfg = new ASConfig();
		cfg.setBasePath(base.getPath());
		cfg.setArchivePath(new File(base, "archive").getPath());
		cfg.setXmlPath(new File(base, "xml").getPath());
		cfg.setIndexPath(new File(base, "index").getPath());
		cfg.setBackupPath(new File(base, "backup").getPath());
		cfg.setEBDBPath(new File(base, "ebdb").getPath());
		cfg.setTmpPath(new File(base, "tmp").getPath());
		cfg.setStorageType("standard");
		cfg.setInitDone(true);
		if (messageDB != null) {
			cfg.setDBDriver("org.postgresql.Driver");
			cfg.setDBURL(url(messageDB));
			cfg.setDBUser(PG_USER);
			cfg.setDBPass("");
			cfg.setInitEnterpriseDB(true);
		}
		if (configDB != null) {
			cfg.setConfDBDriver("org.postgresql.Driver");
			cfg.setConfDBURL(url(configDB));
			cfg.setConfDBUser(PG_USER);
			cfg.setConfDBPass("");
			cfg.setInitConfDB(true);
		}
		// The last config built replaces the shared one for all code that reads ASConfig.getCfg().
		ASConfig.injectCfg(cfg);
		return cfg;
	}

	/** A server's settings over fresh databases <name>_msg and <name>_cfg and a new folder; worker password "secret". */
	public static ASConfig newServer(String name) throws SQLException, IOException {
		newDatabase(name + "_msg");
		newDatabase(name + "_cfg");
		ASConfig cfg = newConfig(newFolder(name), name + "_msg", name + "_cfg");
		cfg.setWorkerPass("secret");
		return cfg;
	}
}
