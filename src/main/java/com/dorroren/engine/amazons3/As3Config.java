package com.dorroren.engine.amazons3;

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

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.model.S3Bucket;

/**
 * This represents the configuration parameter for storing and retrieving documents.<br>
 * Parameters are Id, Subtype, JUnitEnabled, AccessKey, SecretKey, Customer Domain.<br>
 * The values are loaded from the engine table (engine id "amazon", subtype "fs")
 * and injected into the fields of the same name.
 */
public class As3Config implements StorageConfig {
	// --------------------------------------------------------------------
	// Vars ...
	private static final MNLogger log = MNLoggerImpl.getMNLogger(As3Config.class);
	private static final String id = "amazon";
	private static final String subType = "fs";
	/**
	 * Field names must equal the property names in the engine table, because values are copied in
	 * by reflection on the field name.
	 */
	private String accesskey = "";
	private String secretkey = "";
	private String customerdomain = "";
	/**
	 * A row named location replaces this default, like any other String field.
	 */
	private String location = S3Bucket.LOCATION_US; // default
	private static boolean junitEnabled = false;
	private static String junitAccessKeyId = "";
	private static String junitSecretKeyId = "";
	private static String junitCustomerDomain = "";
 	/**
 	 * Shared cache for getCfg and reloadCfg, guarded by the class lock of those synchronized
 	 * methods.
 	 */
 	private static As3Config as3Cfg = null;
 	
 	// --------------------------------------------------------------------
 	// Constants
 	private static final String ID = "id";
 	private static final String SUBTYPE = "subtype";
 	private static final String JUNITENABLED = "junitEnabled";
	private static final String ACCESSKEY = "accesskey";
	private static final String SECRETKEY = "secretkey";
	private static final String CUSTOMERDOMAIN = "customerdomain";
 	
 	// --------------------------------------------------------------------
 	// Constructor ...
	/**
	 * Creates an empty configuration; the location defaults to the US.
	 */
	public As3Config() {
		if (log.isTraceEnabled()) log.trace("As3Config()");
	}
	
	/**
	 * Returns the cached configuration. If there is none, it is loaded from
	 * the database, or, while JUnit testing is enabled, built from the JUnit values.
	 * 
	 * @return instance of As3Config
	 */
	public static synchronized As3Config getCfg() {
		log.trace("getCfg()");
		if (as3Cfg != null)
			return as3Cfg;
		// The JUnit flag is read only when nothing is cached, so changing it has no effect until
		// reloadCfg clears the cache.
		if (!junitEnabled)
			return (as3Cfg = loadConfigFromDB());
		else {
			as3Cfg = new As3Config();
			as3Cfg.accesskey = junitAccessKeyId;
			as3Cfg.secretkey = junitSecretKeyId;
			as3Cfg.customerdomain = junitCustomerDomain;
		}
		if (log.isTraceEnabled()) 
			log.trace("As3Config created during JUnit testing"+as3Cfg.toString());
		return as3Cfg;
	}
	
	/**
	 * Discards the cached configuration and obtains it again.
	 * 
	 * @return instance of As3Config
	 */
	public static synchronized As3Config reloadCfg() {  
		if (log.isTraceEnabled()) log.trace("reloadCfg()");
		// Clearing first makes getCfg build a new instance; holders of the old instance keep its
		// values.
		as3Cfg = null;
		as3Cfg = getCfg();
		return as3Cfg;
	}

	
	/**
	 * This method does the necessary work to get a As3Config from the database.
	 * 
	 * @return instance of As3Config 
	 */
	private static As3Config loadConfigFromDB() {	
		log.trace("loadConfigFromDB( no args )");
		// The fresh instance keeps its initial values for every field without a matching row.
		return (As3Config) loadConfigFromDB(new As3Config(), id, subType);
	}
	
	
	/**
	 * Saves the values in a request Map for this engine by calling the
	 * StorageConfigFactory method with the same name.
	 * 
	 * @param c class of the configuration
	 * @param request map of the values to save
	 */
	public static synchronized void saveMap(Class<?> c, Map<String, String> request) {
		if (log.isTraceEnabled()) log.trace("saveMap(): "+c.getName());
		StorageConfigFactory.saveMap(c, request, id, subType);
	}
	
	/**
	 * Returns <code>false</code> if no configuration is available or the
	 * bucket cannot be obtained or created; <code>true</code> otherwise.
	 */
	public static boolean testConnection() {
		As3Config as3cfg  = As3Config.getCfg();
		log.trace("testConnection()");
		if ( as3cfg == null ) {
			log.trace("testConnection() failed");
			return false;
		} // if

		// init sets the JVM-wide DNS cache TTL and opens the shared As3Service; it does not use
		// the engine's DBStorageEngine, so null is accepted here.
		new As3DBEngine(null).init(as3cfg); // without the archive specified

		try {
			As3Service service = As3Service.getAs3Service(as3cfg);
			S3Service as3service = service.getService();
			String bucket = service.getBucketName();
			// Creates the bucket if it is missing, so a successful test can leave a new bucket
			// behind.
			as3service.getOrCreateBucket(bucket);
		} catch (S3ServiceException e) {
			// identify this situation (not critical)
			log.trace("testConnection() failed call to getOrCreateBucket()");
			// Only S3ServiceException becomes false; other runtime exceptions reach the caller.
			return false;
		} // try/catch [scope]
		
		log.trace("testConnection() succeeded");
		return true;
	} // testConnection/0
	
	
	/**
	 * This method attempts to assign the value (String) from the database to a field (i.e. String accesskey) in As3Config.
	 * It determines the type of the matching field and converts the string to that type.
	 * Unparsable int and long values keep the field's default value.
	 * 
	 * @param as3cfg as3Config instance
	 * @param fieldName fields of the configuration class
	 * @param tupleName name of the field to assign
	 * @param value value to assign
	 */
	private static void assignToField(StorageConfig as3cfg, Field[] fieldName, String tupleName, String value) {
		if (log.isTraceEnabled()) 
			log.trace("assignToField(): "+fieldName.length+", "+tupleName+", "+(SECRETKEY.equals(tupleName) ? "********" : value));
		
		// A fresh instance supplies the fallback for unparsable int and long values, so the
		// fallback is the field's initial value, not the current value in as3cfg.
		As3Config testme = new As3Config();

		for (int j = 0; j < fieldName.length; j++) {
			Field cur = fieldName[j];
			// A property name matching no field is ignored, and a matching field of any type other
			// than String, int, boolean or long is left unchanged.
			if (cur.getName().equals(tupleName) ) {
				Class<?> cl = cur.getType();
				try {
					// A boolean becomes true only for exactly "true" (case sensitive); anything
					// else sets false.
					if (cl.equals(String.class))
						cur.set(as3cfg, value);
					else if (cl.equals(int.class))
						cur.setInt(as3cfg, StringUtils.stringToInt( value, cur.getInt(testme)) );
					else if (cl.equals(boolean.class))	
						cur.setBoolean(as3cfg, value.equals("true") );
					else if (cl.equals(long.class))
						cur.setLong(as3cfg, StringUtils.stringToLong(value, cur.getLong(testme)) );
				} catch (IllegalArgumentException e) {
					// The error is reported and the loop continues, so one bad row does not stop
					// the others.
					e.printStackTrace();
					ErrorHandle.reportError("assignToField", fieldName.getClass() + " " + tupleName + " " + value + " bad");
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					ErrorHandle.reportError("assignToField", fieldName.getClass() + " " + tupleName + " " + value + " bad");
				}
			}
		}
	}
	
	
	/**
	 * This method uses Java reflection to get values from the database
	 * and assign the value of a particular field to the value obtained
	 * from the database.
	 *   
	 * @param as3cfg as3Config instance
	 * @param myID Stores the id of the engine, for example amazon
	 * @param aSubType Stores what type of engine the parameters are for, for example fs
	 * @return as3Cfg the as3Config with injected values if successful.
	 * 
	 * @see com.dorroren.cfg.model.Engine
	 */
	private static StorageConfig loadConfigFromDB(StorageConfig as3cfg, String myID, String aSubType) {		
		log.trace("loadConfigFromDB( with args )");
		// Private fields are set without setAccessible because the reflective caller is this class
		// itself; static final fields such as id end in the reported IllegalAccessException.
		Field[] fieldName = as3cfg.getClass().getDeclaredFields();

		// create the database manager and get the engine dao.
		EngineDaoImpl dao = DbManagerSpringImpl.getInstance().getEngineDao();
		List<Engine> infoList = null;

		try {
			// A database failure is reported and then handled like an empty result.
			infoList = dao.getByEngineIdAndType(myID, aSubType);
		} catch (RetainConfigDataAccessException ex) {
			log.warn("Exception while obtaining engine types from db, catching exception and " 
					+ "populating user-friendly message.", ex);
			ErrorHandle
			.reportError(
					"Exception while obtaining engine types from db, catching exception and "
							+ "populating user-friendly message.", ex);
		}
		// With no rows, the instance is returned with its initial values.
		if (infoList == null || infoList.isEmpty()) { 	// nothing to inject
			if (log.isTraceEnabled()) {
				log.trace("Nothing found in database for "+ fieldName.getClass().getName());
				log.trace("assignToField() will NOT be called to inject values inside the class instance!!!!!");
			}
			return as3cfg;
		}

		// Iterate through infoList and retrieve the ID, Subtype, and all of the fields pertaining to As3Config
		for (Engine info : infoList) {
			String tupleName = info.getPropertyName();
			String value = info.getPropertyValue();
			assignToField(as3cfg, fieldName, tupleName, value);
		}
		return as3cfg;

	} // loadConfigFromDB/3
	
	// --------------------------------------------------------------------
	// Accessors.
	public final String getLocation() {
		return location;
	}	
	public final String getAccessKeyId() {
		return accesskey;
	}
	public final String getSecretKeyId() {
		return secretkey;
	}
	public final String getCustomerDomain() {
		return customerdomain;
	}

	// --------------------------------------------------------------------
	// Mutators.
	public final synchronized void injectValues(String access, String secret,
			String domain) {	
		// The cached instance and location are not touched unless this is the cached instance.
		accesskey = access;
		secretkey = secret;
		customerdomain = domain;
	}
	
	/**
	 * line separator used by toString()
	 */
	private static final String nl = System.getProperty("line.separator");
	
	/**
	 * Returns a string representation of an As3Config instance; the secret key is masked.
	 * 
	 * @return String 
	 */
	@Override
	public final String toString() {
		return new StringBuilder()
		.append(nl).append("  ").append(ID).append(" = ").append(id) 
		.append(nl).append("  ").append(SUBTYPE).append(" = ").append(subType)
		.append(nl).append("  ").append(JUNITENABLED).append(" = ").append(junitEnabled)
 		.append(nl).append("  ").append(ACCESSKEY).append(" = ").append(accesskey)	
		.append(nl).append("  ").append(SECRETKEY).append(" = ").append(secretkey == null || secretkey.isEmpty() ? secretkey : "********")
		.append(nl).append("  ").append(CUSTOMERDOMAIN).append(" = ").append(customerdomain)
		.toString();
	}
	
	public static final void setJUnitEnabled(boolean enabled) {
		// Takes effect only on the next getCfg that finds no cached config, e.g. after reloadCfg.
		junitEnabled  = enabled;
		// TODO Maybe need to reset the cfg here, must investigate
	}

	public static final void setJUnitAccessKeyId(String keyid) {
		// trim throws NullPointerException on null; the value is used only when getCfg builds a
		// new JUnit config.
		junitAccessKeyId = keyid.trim();
	}
	public static final void setJUnitSecretKeyId(String keyid) {
		junitSecretKeyId = keyid.trim();
	}

    public static final void setJUnitCustomerDomain(String domain) {
		junitCustomerDomain = domain.trim();
	}
}
