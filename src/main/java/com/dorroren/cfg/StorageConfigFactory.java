package com.dorroren.cfg;

import com.dorroren.cfg.dao.hibernate.EngineDaoImpl;
import com.dorroren.cfg.dao.hibernate.ITransactionHolder;
import com.dorroren.cfg.dao.hibernate.TransactionHolder;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.Engine;
import com.dorroren.datastore.client.InProcessDataConfigurationFactory;
import com.dorroren.engine.amazons3.As3Config;
import com.dorroren.engine.azure.AzureConfig;
import com.dorroren.engine.caringo.CaringoConfig;
import com.dorroren.engine.centera.CTConfig;
import com.dorroren.engine.hcap.HcapConfig;
import com.dorroren.engine.livelink.LLConfig;
import com.dorroren.utils.Files;
import com.dorroren.utils.LocalizeBundle;
import com.dorroren.utils.XMLConfig;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * This class is responsible for choosing the correct implementation for a user interface
 * for an engine of the given type, and choose the correct configuration structure and return it.
 *
 */
public class StorageConfigFactory {
  public static final String CFG_LIVELINK = "livelink";
  public static final String CFG_CENTERA = "centera";
  public static final String CFG_STANDARD = "standard";
  public static final String CFG_NETAPP = "netapp";
  public static final String CFG_HCAP = "hitachi";
  public static final String CFG_FILE_TEST = "file";
  public static final String CFG_CARINGO = "caringo";
  public static final String CFG_AS3 = "amazon";
  public static final String CFG_AZURE = "azure";

  private static final MNLogger log = MNLoggerImpl.getMNLogger(StorageConfigFactory.class);

  public static final String CFG_DATASTORE = "datastore_process";
  public static final String CFG_DATASTORE_HTTP = "datastore_http";

  /**
   * hasCapability(String, String) resolves these by exact constant name, so renaming a constant
   * changes which strings are accepted.
   */
  public enum Capability {
    index,
    store_blob,
    store_db,
    search,
    audit,
    view_item,
    delete,
    has_internal_uid,
  };

  /**
   * This is a hook to return the correct configuration for the given configuration type.  This
   * is an easy to find place to add new engine types.
   *
   * @param engineType The engine type
   * @return The configuration for the engine type
   */
  public static StorageConfig getConfig(String engineType) {
    // The constant is on the left, so a null engineType reaches the default branch instead of
    // throwing.
    if (CFG_LIVELINK.equals(engineType)) {
      return LLConfig.getCfg();
    }else if (CFG_CENTERA.equals(engineType)) {
      return CTConfig.getCfg();
    }else if(CFG_AZURE.equals(engineType)){
    	return AzureConfig.getCfg();
    } else if (CFG_AS3.equals(engineType)) {
      return As3Config.getCfg();
    } else if (CFG_HCAP.equals(engineType)) {
      return HcapConfig.getCfg();
    } else if (CFG_NETAPP.equals(engineType)) {
      return ASConfig.getCfg();
    } else if (CFG_CARINGO.equals(engineType)) {
      return CaringoConfig.getCfg();
    } else if (CFG_DATASTORE.equals(engineType)) {
      return InProcessDataConfigurationFactory.getInstance();
    }
    else {
      // Best guess is to return the Maintain.NET Archive Server configuration
      return ASConfig.getCfg();
    }
  }


  /**
   * Return a list of engines supported by this system.
   * @return An array of Strings of engines we support
   */
  public static String[] getEngineList() {
  // Lists only types offered for selection. CFG_FILE_TEST and CFG_DATASTORE_HTTP are not included.
  return new String[] {
   CFG_DATASTORE,
   CFG_STANDARD,
   CFG_LIVELINK,
   CFG_CENTERA,
   CFG_HCAP,
   CFG_NETAPP,
   CFG_CARINGO,
   CFG_AS3,
   CFG_AZURE,
 };
  }

  /**
   * Retrieve a localized description string for the provided engine type.
   * @param engineType The engine type
   * @return The description
   */
  public static String getEngineDescription(String localeString, String engineType) {
    // For example, "netapp" looks up "storage.engine.description.netapp" in the "messages/storage"
    // bundle.
    return LocalizeBundle.alizeString(localeString, "messages/storage", "storage.engine.description." + engineType);
  }

  /**
   * This is a hook to test the correct configration information.
   * @param engineType The type to test
   * @return True if the configuration information is correct, False otherwise
   */
  public static boolean testConnection(String engineType) {
    // Types with no test below, such as "file" or "datastore_http", report true. engineType must
    // not be null.
    boolean good = true;

    if (engineType.equals(CFG_LIVELINK)) {
      good = LLConfig.testConnection();
    }

    if (engineType.equals(CFG_CENTERA)) {
      good = CTConfig.testConnection();
    }

    if (engineType.equals(CFG_HCAP)) {
      good = HcapConfig.testConnection();
    }

    if (engineType.equals(CFG_NETAPP)) {
      good = NAConfig.testConnection();
    }

    if (engineType.equals(CFG_CARINGO)) {
      good = CaringoConfig.testConnection();
    }

    if (engineType.equals(CFG_AS3)) {
      good = As3Config.testConnection();
    }

    // Azure 
    if (engineType.equals(CFG_AZURE)) {
      good = AzureConfig.testConnection();
    }

    if (engineType.equals(CFG_STANDARD) || engineType.equals(CFG_DATASTORE)) {
      // Both local types pass only if the archive path is writable.
      good = Files.checkWrite(ASConfig.getCfg().getArchivePath());
    }

    return good;
  }

  public static boolean hasCapability( String maskValue, String storageType) {
    try {
      // An unknown name gives false. A null name makes Enum.valueOf throw NullPointerException,
      // which is not caught here.
      return hasCapability(Capability.valueOf(maskValue), storageType);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  /**
   * Static method to return storage capabilities
   * @param capabilityMask The capability to check
   * @return True if the storage type has the capability.
   */
  public static boolean hasCapability( Capability capabilityMask, String storageType) {
    // Check the capability against the storage type
    switch (capabilityMask) {
    case has_internal_uid:
      // storageType must not be null. Unknown types get false here.
      return storageType.equals(CFG_CENTERA) || storageType.equals(CFG_CARINGO);
    case index:
      // Every negated case grants the capability to any type except livelink, including unknown
      // type strings.
      return !storageType.equals(CFG_LIVELINK);
    case store_blob:
      // Only these three types store blobs.
      return storageType.equals(CFG_STANDARD) || storageType.equals(CFG_DATASTORE) || storageType.equals(CFG_NETAPP);
    case delete:
      return !storageType.equals(CFG_LIVELINK);
    case store_db:
      return !storageType.equals(CFG_LIVELINK);
    case search:
      return !storageType.equals(CFG_LIVELINK);
    case audit:
      return !storageType.equals(CFG_LIVELINK);
    case view_item:
      return !storageType.equals(CFG_LIVELINK);
    default:
      break;
    }

    return false;
  }

  /**
   * Replaces every stored row for id: the old rows are deleted first, then one row is saved per
   * field present in the request. A RuntimeException is recorded on the transaction holder before
   * commitOrRollback and is not rethrown to the caller.
   */
  public static synchronized void saveMap(Class<?> clazz, Map<String, String> request, String id, String subType) {

      EngineDaoImpl dao = DbManagerSpringImpl.getInstance().getEngineDao();
      ITransactionHolder txMgr = new TransactionHolder();
      // Only fields declared on clazz itself are saved, not inherited ones.
      Field[] fieldName = clazz.getDeclaredFields();
   
      try {
    	//Begin a new DB transaction.
    	txMgr.begin();
    	  
    	// Delete existing records with a matching engine ID
    	dao.deleteByEngineId(id);
            
        log.trace("DELETE FROM t_Engines WHERE f_ID=" + id + " completed: ");

        // With no fields, the delete above still runs, so the stored settings are cleared.
        if (fieldName.length <= 0) {
        	log.trace("There are no suitable fields to save in database");
        } 
        
        for(int i=0; i < fieldName.length; i++) {
          int modifiers = fieldName[i].getModifiers();
         	
          // Final, static and transient fields are never persisted.
          if (!Modifier.isFinal(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
           	String tupleName = fieldName[i].getName();
        	  
            // For example, id "netapp" and field "port" read the key "netapp.port". A missing key
            // yields null, and that field is not saved.
            String value = XMLConfig.returnMapMemberString(request, id + "." + tupleName,null);
        	
        	if (value != null) {
				Engine info = new Engine(id,subType, tupleName,  value, 0);
	    		
				// The guard avoids building the message string when trace logging is off.
				if (log.isTraceEnabled()) {
					log.trace("Committing " + tupleName + " (" + value + ") to database");		
				}
			
	    		dao.save(info);
        	} else {
        		if (log.isTraceEnabled()) {
        			log.trace("Value of " + tupleName + " null");
        		}
            }    
          }
        }       
      } catch (RuntimeException e) {
          // Catch run-time exceptions that may occur during configuration setting in db
    	  txMgr.setExceptionObject(e);
      } finally {
    	  txMgr.commitOrRollback();
      }
  }
}
