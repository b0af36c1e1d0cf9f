/*
 * Lazily loads one shared configuration object, whose public string fields are filled by XStream
 * from the XML in the classpath resource /config/ClientDriver.cfg. getCfg parses the resource on
 * the first call and then returns the cached object, and reloadCfg clears the cache and parses
 * again. Both methods lock the class, so concurrent callers never parse twice at once.
 */
package com.dorroren.cfg;

import com.dorroren.engine.standard.ArchiveFile;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.ErrorHandle;

import java.io.IOException;
import java.io.InputStream;

public class EBDBConfig {

	public String mysql;
	public String mysqlconf;
	public String bootstrap;
	public String bootstrapABook;
	public String postgres;
	public String postgresconf;
	public String dropTables;
	public String mssql;
	public String oracle;
	public String mssqlconf;
	public String oracleconf;

	// Private constructor.
	private EBDBConfig() {
	}

	// Singleton Instance
	private static EBDBConfig m_instance = null;

	// Get the instance
	public static synchronized EBDBConfig getCfg() throws ClassNotFoundException {
		if (m_instance == null) {
			EBDBConfig cfg = null;
			InputStream is = null;
			try {
				is = EBDBConfig.class
						.getResourceAsStream("/config/ClientDriver.cfg");
				
				if(is == null){
					throw new IOException("Argh - no clientdriver.cfg");
				}
				// The XML root must deserialize to an EBDBConfig, otherwise the cast throws
				// ClassCastException, which is not caught here.
				cfg = (EBDBConfig) ArchiveFile.getXStream().fromXML(is);

			} catch (IOException e) {
				ErrorHandle.reportError("EBDBConfig.load", e);
				// m_instance stays null on failure, so the next getCfg call tries the resource
				// again.
				throw new ClassNotFoundException("EBDBConfig won't load");
			} finally {
				StreamUtils.close(is);
			}
			m_instance = cfg;

		}
		return (m_instance);
	}

	public static synchronized EBDBConfig reloadCfg() throws ClassNotFoundException {
		m_instance = null;
		return getCfg();
	}
}
