package com.dorroren.cfg;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.EngineDaoImpl;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.Engine;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.StorageConfig;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

/**
 *  This class will load the NA config from the database and will present an object
 *  to obtain the values.
 */
public class NAConfig implements StorageConfig {

  // Engine id and sub type under which the settings are stored
  private static final String id = "netapp";
  /**
   * Fields are filled by reflection in assignToField without setAccessible, so settings must stay
   * public to be loaded. These private statics are never saved because saveMap skips static and
   * final fields.
   */
  private static final String subType = "fs";

  public String server = "";		// Server Address
  public String admin = "";			// Administrative userid
  public String pass = "";			// Administrative password
  public int    port = 80;			// Server port, for http it's 80, for https it's 443
  public String basePath = "";		// The name of the folder in the NETA volume
  public volatile boolean snaplock = false;	// A snaplock drive is to be used, do not delete or replace

  /**
   * Shared instance, read and replaced only under the class lock held by getCfg and reloadCfg.
   */
  private static NAConfig nacfg = null;
  
  /**
   * Returns the configuration information singleton
   * @return The configuration information singleton
   */
  public static synchronized NAConfig getCfg() {
	if (nacfg == null) {
	  nacfg = loadConfigFromDB();
	}
    
    return nacfg;
  }

  /**
   * Loads a new configuration from the database
   * @return The loaded configuration
   */
  private static NAConfig loadConfigFromDB() {
	// The helper fills and returns the same object it is given, so the cast always holds.
	// Properties not stored keep the initial values declared above.
	NAConfig cfg = (NAConfig)loadConfigFromDB(new NAConfig(),id,subType);
	  
	return cfg;
  }
  
  /**
   * Reloads the configuration information singleton
   * @return The configuration information singleton
   */
  public static synchronized NAConfig reloadCfg() {
	// Remove the singleton
	nacfg = null;
	
	// Reload the singleton
	nacfg = getCfg();
	
    return nacfg;
  }

  /**
   * Saves a map into the config information
   * @param request The request containing the data
   */
  public static synchronized void saveMap(Class<?> clazz, Map<String, String> request) {
 
	  // Request keys are read as "netapp.<field>", e.g. "netapp.port". All stored rows for this id
	  // are replaced. Any field missing from the request falls back to its default on the next
	  // load.
	  StorageConfigFactory.saveMap(clazz, request, id, subType);

  }
  
  /**
   * Tests the connection based on the current NAConfig.
   */
  public static boolean testConnection() {
	  NAConfig cfg = getCfg();
	  
      NaServer srv = null;
      boolean exception = false;


      try {
      	// Check For Valid Address
      	srv = new NaServer(cfg.server,1,3);
      	srv.setStyle(1);
      	// Only port 443 selects the other transport type. Every other port, including a custom
      	// one, keeps type 1.
      	srv.setTransportType(cfg.port==443?2:1);
      	srv.setPort(cfg.port);
      	srv.setAdminUser(cfg.admin, cfg.pass);
      	NaElement xi = new NaElement("system-get-version");
      	// The version request is only a round trip that proves address, port and credentials. Its
      	// reply is discarded.
      	srv.invokeElem(xi);
      } catch (UnknownHostException e) {
    	  ErrorHandle.reportError("testConn", e);
    	  exception=true;
      } catch (NaAuthenticationException e) {
    	  ErrorHandle.reportError("testConn", e);
    	  exception=true;
      } catch (NaAPIFailedException e) {
    	  ErrorHandle.reportError("testConn", e);
    	  exception=true;
      } catch (NaProtocolException e) {
    	  ErrorHandle.reportError("testConn", e);
    	  exception=true;
      } catch (IOException e) {
    	  ErrorHandle.reportError("testConn", e);
    	  exception=true;
      } finally {
        // srv is null here only when the NaServer constructor itself threw.
        if (srv != null) srv.close();
      }
      
      // Any of the caught failures gives false. Other runtime exceptions propagate to the caller.
      return !exception;
  }

  /**
   * Matches the stored property name against field names exactly and case-sensitively. Names with
   * no matching field are ignored. Unparsable int and long values become -1. A boolean is true
   * only for the exact text "true". Fields of any other type are left unchanged.
   */
  private static void assignToField(StorageConfig carCfg, Field[] fieldName, String tupleName, String value)
  {
	  for(int j=0; j < fieldName.length; j++)
	  {			  			
		  Field cur = fieldName[j];
		  
		  // Get the field name, and if it's the one in the variable reflect it
		  if (cur.getName().equals(tupleName)) {  
			  Class<?> cl = cur.getType();
			  
	  		try {
	  			if (cl.equals(String.class)) {
	  				cur.set(carCfg, value);
	  			} else if (cl.equals(int.class)) {
	  				cur.setInt(carCfg, StringUtils.stringToInt(value, -1));
	  			} else if (cl.equals(boolean.class)) {
	  				cur.setBoolean(carCfg, value.equals("true"));
	  			} else if (cl.equals(long.class)) {
	  				cur.setLong(carCfg, StringUtils.stringToLong(value,-1L));
	  			}
	  		} catch (IllegalArgumentException e) {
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
   * Fills the given config object from the engine properties stored in the database
   * @param carCfg	The config object to fill
   * @param id The engine id
   * @param subType The engine sub type
   * @return The given config object
   */
  private static StorageConfig loadConfigFromDB(StorageConfig carCfg, String id, String subType) {
      Field[] fieldName = carCfg.getClass().getDeclaredFields();
      
      List<Engine> infoList = null;
      EngineDaoImpl dao = DbManagerSpringImpl.getInstance().getEngineDao();

      try {
          // Get the engine info list from the database with the given engine id
    	  infoList = dao.getByEngineIdAndType(id, subType);
        } catch (RetainConfigDataAccessException ex) {
          // A database failure is reported, and the object keeps its defaults.
          ErrorHandle.reportError("Exception while obtaining engine types from db, catching exception and populating user-friendly message.", ex);
        }

      // Both a failed and an empty lookup return the object with defaults untouched.
      if ((infoList != null)  && (!infoList.isEmpty())) {
          for (Engine info : infoList) {
              String tupleName  = info.getPropertyName();
              String value = info.getPropertyValue();
                      
              assignToField(carCfg, fieldName, tupleName, value);
            }

          return carCfg;
          
        } else {
            // Nothing stored in the database, returning the defaults.
            return carCfg;
          }
  }

}
