/*
 * Holds the archive server's connection settings (protocol, host, port and base path) and provides
 * one shared instance that is built on first use. If a JUnit protocol and host were both given,
 * the instance is built from them. Otherwise it is built from engine property rows in the
 * database, each copied by reflection onto the field with the same name. When there are no rows,
 * the defaults remain: http, port 80, an empty host and the branded base path. Getters and setters
 * lock the instance, while the static accessors lock the class. testConnection takes the shared
 * instance, makes sure the HTTP engine is initialized, and probes the server with a HEAD request.
 */
package com.dorroren.engine.hcap;

import com.dorroren.branding.BrandingFactory;
import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.EngineDaoImpl;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.Engine;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class HcapConfig implements StorageConfig {
	private static final MNLogger log = MNLoggerImpl
			.getMNLogger(HcapConfig.class);
	/**
	 * The engine id and sub type that select this storage's property rows when loading and saving.
	 */
	private static final String id = "hitachi";
	private static final String subType = "fs";
	private static final String DORROREN_BASEPATH = 
		BrandingFactory.getInstance().getHitachiBasePath();
	private static final String HCAP_PROTOCOL = "http";
	private static final int HCAP_PORT = 80;
	private static HcapConfig hcapcfg = null;
	
	private String protocol = HCAP_PROTOCOL;
	private String hostname = "";
	private int port = HCAP_PORT;
	/**
	 * Starts as the branded base path. setBasePath sanitizes new values, but loading from the
	 * database writes this field directly by reflection.
	 */
	private volatile String basePath = DORROREN_BASEPATH;
	
	/**
	 * JUnit override values; getCfg reads them only while no instance is cached.
	 */
	private static String junitProtocol = null;
	private static String junitHostname = null;
	private static int junitPort = 0;
	
	/**
	 * Returns the cached instance first. Next, if protocol and host are both non-null, builds from
	 * the JUnit values; the port is used as given, so 0 makes HcapArchive leave the port out of
	 * the URL. Last, it loads from the database, and that result is never null because loading
	 * falls back to defaults.
	 */
	public static synchronized HcapConfig getCfg() {
		if (hcapcfg != null) {
			return hcapcfg;
		}
		if (junitProtocol != null && junitHostname != null) {
			hcapcfg = new HcapConfig();
			hcapcfg.setProtocol(junitProtocol);
			hcapcfg.setHostname(junitHostname);
			hcapcfg.setPort(junitPort);
			return hcapcfg;
		}
		return hcapcfg = loadConfigFromDB();
	}
	
	// careful when you call this!
	public static synchronized HcapConfig reloadCfg() {
		// Clearing the cache forces getCfg to rebuild. Both methods lock the class, and that lock
		// is reentrant, so the nested call does not block. Anyone holding the old instance keeps
		// using it.
		hcapcfg = null;
		hcapcfg = getCfg();
		return hcapcfg;
	}
	
	private static HcapConfig loadConfigFromDB() {
		HcapConfig hcapCfg = 
			(HcapConfig) loadConfigFromDB(new HcapConfig(), id, subType);
		return hcapCfg;
	}
	
	public static synchronized void saveMap(Class<?> configClass, Map<String, String> request) {
		StorageConfigFactory.saveMap(configClass, request, id, subType);
	}
	
	/**
	 * Returns true only when the HEAD request gets a status below 400; error statuses and
	 * IOExceptions both return false.
	 */
	public static boolean testConnection() {
		int statusCode = 0;
		String url = null;
		HcapConfig cfg = getCfg();
		HttpClientHead client = new HttpClientHead();
		HcapHttpResponse response = null;
		// An engine with no database engine, used only to run init, which sets up the shared HTTP
		// connection manager if it is not yet initialized.
		new HcapDBEngine(null).init(cfg);
		url = cfg.getProtocol() + "://" +
				cfg.getHostname() + ":" + cfg.getPort();
		try {
			response = client.sendData(url);
			if ((statusCode = response.statusCode) >= 400) {
				MNLogger logger =
					MNLoggerImpl.getMNLogger(HcapConfig.class);
				if (logger.isDebugEnabled()) {
					String msg =
						HcapHttpResponse.httpStatusToString(statusCode);
					logger.debug(msg);
				}
				return false;
			}
		} catch (IOException e) {
			log.warn("HCAP unsuccessfully contacted");
			return false;
		}
		log.info("HCAP successfully contacted");
		return true;
	}
	
	public final synchronized String getProtocol() {
		return protocol;
	}

	public final synchronized String getHostname() {
		return hostname;
	}

	public final synchronized int getPort() {
		return port;
	}

	public final synchronized String getBasePath() {
		return basePath;
	}
	
	public final synchronized void setProtocol(String protocol) {
		this.protocol = protocol.trim();
	}

	public final synchronized void setHostname(String hostname) {
		this.hostname = hostname.trim();
	}

	public final synchronized void setPort(int port) {
		this.port = port;
	}

	public final synchronized void setBasePath(String basePath) {
		// Stored in the form returned by the path utility's sanitizer.
		this.basePath = HcapHttpPathUtil.sanitizePath(basePath);
	}

	/**
	 * The new values take effect only at the next build, that is, before the first getCfg or after
	 * reloadCfg.
	 */
	public static void setJUnit(String protocol, String hostname, int port) {
		junitProtocol = protocol;
		junitHostname = hostname;
		junitPort = port;
	}
	
	/**
	 * Writes the converted value to the declared field whose name matches the property name. An
	 * int or long that cannot be parsed falls back to that field's value on a fresh HcapConfig, so
	 * port "abc" gives 80. A boolean is true only for exactly "true". Other field types and names
	 * that match no field are ignored.
	 */
	private static void assignToField(StorageConfig config, Field[] fields,
            String tupleName, String value) {
    	HcapConfig testme = new HcapConfig();
        for (int j = 0; j < fields.length; j++) {
            Field field = fields[j];
            if (field.getName().equals(tupleName)) {
                Class<?> fieldType = field.getType();
                try {
                    if (fieldType.equals(String.class)) {
                        field.set(config, value);
                    }
                    else if (fieldType.equals(int.class)) {
                        field.setInt(config, StringUtils.stringToInt(value, field.getInt(testme)));
                    }
                    else if (fieldType.equals(boolean.class)) {
                        field.setBoolean(config, value.equals("true"));
                    }
                    else if (fieldType.equals(long.class)) {
                        field.setLong(config, StringUtils.stringToLong(value, field.getLong(testme)));
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    ErrorHandle.reportError("assignToField", fields.getClass() + " " + tupleName + " " +  value + " bad");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    ErrorHandle.reportError("assignToField", fields.getClass() + " " + tupleName + " " +  value + " bad");
                }

            }
        }	
    }
    
    // Default configuration with default values is returned if no configuration is in the DB.
    private static StorageConfig loadConfigFromDB(StorageConfig config, String engineId, String engineSubType) {
        // Declared fields include private ones; writing them by reflection is allowed because the
        // code doing it is in this same class.
        Field[] fields = config.getClass().getDeclaredFields();
        EngineDaoImpl dao = DbManagerSpringImpl.getInstance().getEngineDao();
        List<Engine> infoList = null;
        try {
            // On a database error the list stays null and the default configuration is returned.
            infoList = dao.getByEngineIdAndType(engineId, engineSubType);
        } catch (RetainConfigDataAccessException ex) {
            //Catch the exception and log a more user-friendly message
            ErrorHandle.reportError("Exception while obtaining engine types from db, catching exception and populating user-friendly message.", ex);
        }
        if (infoList != null && !infoList.isEmpty()) {
            // first get information out of bean back into a config class
            for (Engine info : infoList) {
                String tupleName = info.getPropertyName();
                String value = info.getPropertyValue();
                assignToField(config, fields, tupleName, value);
            }
            return config; 
        } else {
            return config;//get a default configuration if no configuration is in the DB
        }
    }

    /**
     * Sets the host, base path and port; the protocol keeps its current value.
     */
    public final void injectValues(String server, int p, String basepath) {
		setHostname(server);
		setBasePath(basepath);
		setPort(p);
	}
}
