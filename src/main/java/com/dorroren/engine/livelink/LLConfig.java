/*
 * Holds connection and behaviour settings as public fields with defaults, and keeps one shared
 * instance loaded lazily from engine property rows in the database, matched to fields by name
 * through reflection. getCfg caches that instance under the class lock, and reloadCfg discards it
 * and loads it again. getEasyLAPI and testConnection build a new EasyLAPI client from the cached
 * server, port, path and login values on each call. saveMap passes a property map to
 * StorageConfigFactory under the same id and subtype used for loading.
 */
package com.dorroren.engine.livelink;

import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.EngineDaoImpl;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.Engine;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.StorageConfig;
import com.opentext.ll.EasyLAPI;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class LLConfig implements StorageConfig
{
	/**
	 * @uml.property name="id"
	 */
	private static final String id = "livelink";
	
	/**
	 * @uml.property name="subType"
	 */
	private static final String subType = "dms";

	/**
	 * @uml.property name="server"
	 */
	public String  server = "";
	
	/**
	 * @uml.property name="admin"
	 */
	public String  admin  = "";
	
	/**
	 * @uml.property name="pass"
	 */
	public String  pass = "";
	
	/**
	 * @uml.property name="folderLocaleString"
	 */
	public String  folderLocaleString = "en";
	
	/**
	 * @uml.property name="translateFolders"
	 */
	public boolean translateFolders = false;
	
	/**
	 * @uml.property name="port"
	 */
	public int     port   = 2099;

	
	/**
	 * @uml.property name="path"
	 */
	public String  path   = "/livelink/livelink.exe";
	
	/**
	 * @uml.property name="debugProxy"
	 */
	public String  debugProxy;
	
	/**
	 * @uml.property name="useHTTP"
	 */
	public boolean useHTTP   = false;
	
	/**
	 * @uml.property name="setCategory"
	 */
	public boolean setCategory = false;
	
	/**
	 * @uml.property name="setComment"
	 */
	public boolean setComment  = false;
	
	/**
	 * @uml.property name="logTimings"
	 */
	public boolean logTimings  = false;
	
	/**
	 * @uml.property name="prependHeaders"
	 */
	public boolean prependHeaders = true;
	
	/**
	 * @uml.property name="leaActive"
	 */
	public boolean leaActive = false; // LEA active
	
	/**
	 * @uml.property name="leaServer"
	 */
	public String  leaServer = ""; // LEA server, if active
	
	/**
	 * @uml.property name="leaPort"
	 */
	public int     leaPort   = 8080; // LEA port, if active
	
	/**
	 * @uml.property name="leaArchive"
	 */
	public String  leaArchive = "";

	
	/**
	 * @uml.property name="llcfg"
	 * @uml.associationEnd
	 */
	private static LLConfig llcfg = null;
	
	
	/**
	 * The first call loads from the database; because the method is static synchronized, two
	 * threads making the first call at the same time cannot both run the load.
	 */
	public static synchronized LLConfig getCfg() { 
		if (llcfg == null)
			llcfg = loadConfigFromDB();  
		return llcfg; 
	}
	
	private static LLConfig loadConfigFromDB() {		
		// Starting from a fresh instance means any property missing from the database keeps its
		// field default, for example port stays 2099.
		LLConfig cfg = (LLConfig) LLConfig.loadConfigFromDB(new LLConfig(), id, subType); 
		return cfg;
	}
	
	/**
	 * Clearing the cache first forces getCfg to query the database again; other getCfg callers
	 * wait on the class lock until the reload finishes.
	 */
	public static synchronized LLConfig reloadCfg() {		
		llcfg = null;
		llcfg = getCfg();
		return llcfg; 
	}
	
	public static synchronized void saveMap(Class<?> c, Map<String, String> request) { 
		StorageConfigFactory.saveMap(c, request, id, subType);
	}
	
	// make and return an EasyLAPI reference
	
	public static EasyLAPI getEasyLAPI() {
		LLConfig cfg = getCfg();
		// A new client is built on every call, so a change to the cached config takes effect the
		// next time this is called.
		return new EasyLAPI( cfg.server, cfg.useHTTP, cfg.port, cfg.path, null, cfg.admin, cfg.pass );
	}
	
	public static boolean testConnection() {		
		LLConfig cfg = getCfg();	
		boolean result = false;
		
		// test the connection
		EasyLAPI el = new EasyLAPI( cfg.server, cfg.useHTTP, cfg.port, cfg.path, null, cfg.admin, cfg.pass );
		// Asking for the personal volume ID serves as the round trip; any exception is reported
		// and turns into false instead of being thrown.
		try {
			el.getPersonalVolID();
			result = true;
			
		} catch (Exception e) {
			ErrorHandle.reportError("testLAPI", e);
		} 
		
		return result;
	}
	
	private static void assignToField( StorageConfig/*subtype*/ carCfg, Field[] fields, String tupleName, String value ) {
		// A default instance supplies fallback values: an int or long property whose text does not
		// parse keeps the field's declared default, so "abc" for port gives 2099.
		LLConfig testme = new LLConfig();
		for (int j = 0; j < fields.length; j++) {
			Field cur = fields[j];
			// Only a field whose name exactly matches the property name is set; fields of any type
			// other than String, int, boolean or long are left alone, and a boolean becomes true
			// only for the exact lowercase text "true".
			if (cur.getName().equals( tupleName ) ) {
				Class<?> cl = cur.getType();
				try {	
						if (cl.equals( String.class )) { cur.set( carCfg, value ); }
						else if  ( cl.equals(int.class)) { cur.setInt( carCfg, StringUtils.stringToInt(value, cur.getInt(testme)) ); }
						else if  ( cl.equals(boolean.class) ) { cur.setBoolean( carCfg, value.equals("true") ); }			
						else if ( cl.equals(long.class) ) { cur.setLong( carCfg, StringUtils.stringToLong(value, cur.getLong(testme)) ); }
					} catch 	   (IllegalArgumentException e) {
						e.printStackTrace();
						ErrorHandle.reportError( "assignToField", fields.getClass() + " " + tupleName + " " + value + " bad");  
					} catch (IllegalAccessException e) {
							e.printStackTrace();
							ErrorHandle.reportError( "assignToField", fields.getClass() + " " + tupleName + " " + value + " bad");  
					} 
			}
		}		
	}
	
	private static StorageConfig loadConfigFromDB(StorageConfig/*subtype*/ carCfg, String myID, String mySubType) {		
				// getDeclaredFields returns only fields declared on the runtime class itself, not
				// inherited ones.
				Field[] fields = carCfg.getClass().getDeclaredFields();
				
				EngineDaoImpl dao = DbManagerSpringImpl.getInstance()
						.getEngineDao();

				List<Engine> infoList = null;
				try {
					infoList = dao.getByEngineIdAndType(myID, mySubType);
				} catch (RetainConfigDataAccessException ex) {
					ErrorHandle.reportError(
							"Exception while obtaining engine types from db, catching exception and populating user-friendly message.",
							ex);
				}
				// A failed query leaves infoList null, so a database error and an empty result
				// both return the defaults unchanged.
				if ((infoList == null) || (infoList.isEmpty())) {
					return carCfg;
				}
				// Rows are applied in list order, so when two rows name the same property the
				// later value wins.
				for (Engine info: infoList) {
				       String tupleName = info.getPropertyName();
				       String value = info.getPropertyValue();
				       assignToField( carCfg, fields, tupleName, value );
				}
				return carCfg;
			}
	
	/* SETTERS */
	
	public final void injectValues(String server, String admin, String pass, String path, int port)
	{
		this.server = server;
		this.admin = admin;
		this.pass = pass;
		this.path = path;
		this.port = port;
	}

	/** @uml.property name="server" */
	public final synchronized void setServer(String server) { this.server = server; }

	/** @uml.property name="admin" */
	public final synchronized void setAdmin(String admin) { this.admin = admin; }

	/** @uml.property name="pass" */
	public final synchronized void setPass(String password) { this.pass = password; }

	/** @uml.property name="path" */
	public final synchronized void setURL(String url) { this.path = url; }

	/** @uml.property name="port" */
	public final synchronized void setPort(int port) { this.port = port; }
}
