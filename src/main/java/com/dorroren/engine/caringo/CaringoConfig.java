package com.dorroren.engine.caringo;

import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.EngineDaoImpl;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.Engine;
import com.dorroren.http.HttpResponse;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.Service;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Class that has all relevant configuration information loaded from 
 * the database for the Caringo Storage Engine.
 * This class is stateful right now, and independent for each process space.
 */
public class CaringoConfig implements StorageConfig
{
    // C O N S T A N T S
    private static final String id = "caringo";
    private static final String subType = "fs";

    // D E F A U L T  C O N S T A N T S
    private static final String CARINGO_DEFAULT_PROTOCOL = "http";
    private static final int CARINGO_DEFAULT_PORT = 80;

    // P R I V A T E  V A R I A B L E S
    private static CaringoConfig engineCFG = null;

    private String clustername = "caringo";
    private String type = "static"; // zeroconf 
    private String protocol = CARINGO_DEFAULT_PROTOCOL;
    private String hostname = "127.0.0.1";
    private int port = CARINGO_DEFAULT_PORT;
    private int maxRetries = 5;
    private int maxpoolsize = 20;
    private int minReplicas = 1;

    private static boolean junitEnabled = false;
    private static String junitHostname = "";

    private static final MNLogger logger = MNLoggerImpl.getMNLogger(CaringoConfig.class);

    public int getMinReplicas() {
        return minReplicas;
    }

    /**
     * @return The instance of the caringo configuration
     */
    public static synchronized CaringoConfig getCfg() {
        // The first successful call decides which instance is cached. Later changes to the JUnit
        // flags or the database only show up after reloadCfg.
        if (engineCFG != null) {
            return engineCFG;
        }
        // JUnit mode skips the database entirely and keeps the field defaults, apart from the
        // hostname override.
        if (junitEnabled) {
            engineCFG = new CaringoConfig();
            if (junitHostname != null) {
                engineCFG.hostname = junitHostname;
            }
            return engineCFG;
        }
        engineCFG = loadConfigFromDB();
        return engineCFG;
    }
    
	/**
	 * Discards the cached configuration and loads it again.
	 */
	public static synchronized CaringoConfig reloadCfg() {
		// The cache must be cleared first, or getCfg would just return the old instance.
		engineCFG = null;
		engineCFG = getCfg();
		return engineCFG;
	}

  /**
   * Loads a CaringoConfig from the Relational Table.
   * @return the loaded engine configuration.
   */
  private static CaringoConfig loadConfigFromDB() {
    // Loading starts from a fresh instance, so any property missing from the table keeps its
    // declared default.
    CaringoConfig c = (CaringoConfig) loadConfigFromDB(new CaringoConfig(), id, subType);
    return c;
  }

  /**
   * Saves a map of key/value pairs to the engine configuration.
   */
  public static synchronized void saveMap(Class<?> c, Map<String, String> request) {
    // This does not touch the cached instance; call reloadCfg to make saved values visible through
    // getCfg.
    StorageConfigFactory.saveMap(c, request, id, subType);
  }

  /**
   * Examine a single Caringo cluster.
   * @return true if an active node is found
   */
  public static boolean testConnection()
  {
    CaringoConfig cfg = getCfg();
    int hostnum = 1;
    Properties car = null;
    try {
      car = new CaringoDBEngine(null).generateProperties(cfg);
    } catch (IOException ex) {
      // A failure to build the properties counts as no connection.
      return false;
    }
    boolean result = false;
    // For zeroconf, a cluster name accepted by Service.hasLength counts as success without probing
    // any host.
    if (car.getProperty("type","").equals("zeroconf")) {
        if (Service.hasLength(cfg.getClustername())) {
          return true;
        }
    }
    // Hosts are read as host.1, host.2 and so on, stopping at the first missing key. Blank entries
    // are skipped. For example, with host.1 blank, host.2 set and host.3 absent, only host.2 is
    // probed.
    while (true) {
      String h = car.getProperty("host." + hostnum);
      if (h==null) {
          break;
      }
      if (h.trim().length() == 0) {
          hostnum++;
          continue;
      }
      String url = cfg.getProtocol()+"://" + h + ":" + cfg.getPort();
      logger.info("TESTING CARINGO: " + url);
      HttpResponse response = testURL(url);
      logger.info("RESPONSE FROM: " + url + " " + response.getHttpCode());
      // Only an exact 200 succeeds. Transport failures come back as -1, so the loop moves on to
      // the next host.
      if (response.getHttpCode() == 200) {
        result = true;
        break;
      }
      hostnum++;
    }
    if (result == true) {
      logger.info("CARINGO SUCCESSFULLY CONTACTED");
    } else {
      logger.info("CARINGO WAS NOT SUCCESSFULLY CONTACTED");
    }
    return result;
  }
  public final String getProtocol() {
    return protocol;
  }
  public final String getHostname() {
    return hostname;
  }
  public final int getPort() {
    return port;
  }
  public final String getClustername() {
    return clustername;
  }
  public final String getType() {
    return type;
  }
  public final int getMaxRetries() {
    return maxRetries;
  }
  public final int getMaxpoolsize() {
      return maxpoolsize;
  }

  public final void setMinReplicas(int minReplicas) {
      this.minReplicas = minReplicas;
  }

  /**
   * trim() makes a null argument throw NullPointerException.
   */
  public final void setProtocol(String protocol) {
    this.protocol = protocol.trim();
  }
  public final void setHostname(String hostname) {
    this.hostname = hostname.trim();
  }
  public final void setPort(int port) {
    this.port = port;
  }
  public final void setClustername(String clustername) {
    this.clustername = clustername;
  }
  public final void setType(String type) {
    this.type = type;
  }
  public final void setMaxRetries(int maxRetries) {
    this.maxRetries = maxRetries;
  }
  public final void setMaxpoolsize(int maxpoolsize) {
      this.maxpoolsize = maxpoolsize;
  }

  // 
  // I N T E R N A L  U T I L I T Y  M E T H O D S
  //
  /**
   * Test connect to a single Caringo node using an HTTP GET request.
   */  
  private static HttpResponse testURL(String url) {
    GetMethod httpGet = new GetMethod(url);

    try {
      HttpClient hc = new HttpClient();
      int statusCode = hc.executeMethod(httpGet);
      String resp = httpGet.getResponseBodyAsString();
      // The HTTP status goes in the last argument; both failure paths put -1 there.
      return new HttpResponse(-1000, resp, statusCode);
    } catch (HttpException ex) {
      return new HttpResponse(-1000, ErrorHandle.exceptionToString(ex), -1);
    } catch (IOException ex) {
      return new HttpResponse(-1000, ErrorHandle.exceptionToString(ex), -1);
    } finally {
      // Release the connection.
      httpGet.releaseConnection();
    }
  }

  /**
   * Creating a factory method to load this configuration
   * @param carCfg the class to populate with attributes techie can specify in the UI
   * @param myid the engine id should only be used to differentiate different storage engines for a given activity
   * @param mySubType the subtype (subnamespace) in the storage_engine table
   * @return the loaded config that the engine will use
   */
  private static StorageConfig loadConfigFromDB(StorageConfig carCfg, String myid, String mySubType)
  {
    Field[] fieldName = carCfg.getClass().getDeclaredFields();

    EngineDaoImpl dao = DbManagerSpringImpl.getInstance().getEngineDao();
    List<Engine> infoList = null;
    try {
      // A database error is reported and then treated like an empty result, so defaults are kept.
      infoList = dao.getByEngineIdAndType(myid,mySubType);
    } catch (RetainConfigDataAccessException ex) {
      ErrorHandle.reportError("Exception while obtaining engine types from db, catching exception and populating user-friendly message.", ex);
    }
    if (infoList==null || infoList.isEmpty()) {
      return carCfg;
    }
    for (Engine info : infoList) {
      String tupleName = info.getPropertyName();
      String value = info.getPropertyValue();
      assignToField(carCfg, fieldName, tupleName, value);
    }
    return carCfg;
  }

  private static void assignToField(StorageConfig carCfg, Field[] fieldName,
          String tupleName, String value) {
      //Looop through the fields, checking to see if they have the same name
    CaringoConfig testme = new CaringoConfig();
    for (int j = 0; j < fieldName.length; j++) {
        //If they do, then convert the string to the appropriate object
      Field cur = fieldName[j];
      // Rows match fields only by exact declared name, e.g. a row "maxRetries" with value "7".
      if (cur.getName().equals(tupleName)) {
        Class<?> cl = cur.getType();
        //Not very elegant because it's not polymorphic, but works with this generic class.
        try {
          if (cl.equals(String.class)) {
            // The raw value is stored untrimmed, unlike the setters.
            cur.set(carCfg, value);
          } else if (cl.equals(int.class)) {
            cur.setInt(carCfg, StringUtils.stringToInt(value, cur.getInt(testme)));
                    } else if (cl.equals(boolean.class)) {
            // Anything other than exactly "true", including "True", stores false.
            cur.setBoolean(carCfg, value.equals("true"));
          } else if (cl.equals(long.class)) {
            // Fields of any other type are left unchanged.
            cur.setLong(carCfg, StringUtils.stringToLong(value, cur.getLong(testme)));
          }
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
          ErrorHandle.reportError("assignToField", fieldName.getClass() + " " + tupleName + " " + value + " bad");
        } catch (IllegalAccessException e) {
          e.printStackTrace();
          ErrorHandle.reportError("assignToField", fieldName.getClass() + " " + tupleName + " " + value + " bad");
        }
      }}
    }

    /**
     * This changes only this instance and, unlike the setters, does not trim the host.
     */
    public final void injectValues(String host, int newPort, int replicas) {
      this.hostname = host;
      this.port = newPort;
      this.minReplicas = replicas;
  }

  /**
   * Enable JUnit testing of this class. This will simply cause the
   * CaringoConfig instance to be non-null without loading it from the database.
   * To connect to a Caringo device, also call setJUnitHostname.
   */
  public static final void setJUnitEnabled(boolean enabled) {
    // This only takes effect before the first getCfg call or before reloadCfg.
    junitEnabled = enabled;
  }

  /**
   * Sets the hostname to be used if and only if the junit testing mode
   * setting has been enabled.
   */
  public static final void setJUnitHostname(String hostname) {
    // The value is trimmed, so passing null throws NullPointerException.
    junitHostname = hostname.trim();
  }


}
