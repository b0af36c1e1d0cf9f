package com.dorroren.engine.centera;

import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.EngineDaoImpl;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.Engine;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.StorageConfig;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Centera settings, held as a process-wide singleton. They are filled from DB rows with engine ID
 * "centera" and type "fs", matched by field name.
 */
public class CTConfig  implements StorageConfig {

    private static final String id="centera", subType = "fs";

    /**
     * String that describes where to point to the Centera to access it: "IP:PORT", or "Centera Name"
     */
    public String server = "";

    /**
     * Centera username
     */
    public String admin = "";

    /**
     * Centera password
     */
    public String pass = "";

    /**
     * file system path to the pea file, used when authMethod is AUTH_PEA.
     */
    public String peaPath = "";

    /**
     * one of AUTH_ANONYMOUS, AUTH_PEA, AUTH_CRED
     */
    public int authMethod = 0;

    /**
     * Centera authentication method constants: anonymous access.
     */
    public static final int AUTH_ANONYMOUS = 0;

    /**
     * Centera authentication method constants: authentication with a PEA file.
     */
    public static final int AUTH_PEA = 1;

    /**
     * Centera authentication method constants: authentication with credentials.
     */
    public static final int AUTH_CRED = 2;

    /**
     * the singleton instance of the object
     */
    private static CTConfig ctcfg = null;

    /**
     * used for jUnit tests
     */
    private static boolean junitEnabled = false;
    private static String junitServer = "";
    private static String junitPeaPath = "";
    /**
     * 1 is AUTH_PEA.
     */
    private static int junitAuthMethod = 1;

    /**
     * The cached instance is returned until reloadCfg clears it. JUnit mode builds it from the
     * static test values and skips the DB; a null test value keeps the default "".
     */
    public static synchronized CTConfig getCfg() {
        if (ctcfg != null) {
            return ctcfg;
        }

        if (junitEnabled) {
            ctcfg = new CTConfig();
            if (junitServer != null) {
                ctcfg.server = junitServer;
            }
            if (junitPeaPath != null) {
                ctcfg.peaPath = junitPeaPath;
            }
            ctcfg.authMethod = junitAuthMethod;
            return ctcfg;
        }

        // load params from DB
        ctcfg = CTConfig.loadConfigFromDB();
        return ctcfg;
    }

    /**
     * Loads config information from the database, keeping the constructor defaults if it cannot be read.
     *
     * @return CTConfig the new config info.
     */
    private static CTConfig loadConfigFromDB() {
        CTConfig config;
        // The loader fills in and returns the same instance it is given, so the cast holds.
        config = (CTConfig) loadConfigFromDB(new CTConfig(), id, subType);
        return config;
    }

    /**
     * forces a reload of the config data from the database.
     *
     * @return the newly loaded CTConfig
     */
    public static synchronized CTConfig reloadCfg() {
        // Both this and getCfg lock the class, so no other thread can observe the null in between.
        ctcfg = null;
        ctcfg = getCfg();
        return ctcfg;
    }

    public static synchronized void saveMap(Class<?> c, Map<String, String> request) {
        StorageConfigFactory.saveMap(c, request, id, subType);
    }

    /**
     * Tests the CTConfig. Just pass it off to the Pool to test it... the tricks
     * are there.  Use the current config.
     *
     * @return the status of the test.
     */
    public static boolean testConnection() {
        CenteraPoolManager manager = CenteraPoolManager.getInstance();
        return manager.testPool(CTConfig.getCfg());
    }

    /**
     * this method takes a fieldName, and string value and finds the correct field to put the value in
     *
     * @param carCfg the configuration to adjust
     * @param fieldName   a list of all the possible fields to choose a valid one from
     * @param tupleName the key name corresponding to the field
     * @param value     the value to set the field to
     */
    private static void assignToField(StorageConfig carCfg, Field[] fieldName, String tupleName, String value) {
        // A fresh instance supplies the defaults: an unparsable int or long keeps its constructor
        // value. For example, authMethod "x" stays 0.
        CTConfig testme = new CTConfig();
        for (int j = 0; j < fieldName.length; j++) {
            Field cur = fieldName[j];
            // Names must match exactly. Every declared field is a candidate, static ones included,
            // and rows matching no field are ignored.
            if (!cur.getName().equals(tupleName)) {
                continue;
            }

            Class<?> cl = cur.getType();
            try {
                if (cl.equals(String.class)) {
                    cur.set(carCfg, value);
                } else if (cl.equals(int.class)) {
                    cur.setInt(carCfg, StringUtils.stringToInt(value, cur.getInt(testme)));
                } else if (cl.equals(boolean.class)) {
                    // Only the exact string "true" sets true. Field types other than String, int,
                    // boolean and long are left untouched.
                    cur.setBoolean(carCfg, value.equals("true"));
                } else if (cl.equals(long.class)) {
                    cur.setLong(carCfg, StringUtils.stringToLong(value, cur.getLong(testme)));
                }
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
                ErrorHandle.reportError("assignToField", fieldName.getClass() + " " + tupleName + " " + value + " bad");
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
                ErrorHandle.reportError("assignToField", fieldName.getClass() + " " + tupleName + " " + value + " bad");
            }
        }
    }



    private static StorageConfig loadConfigFromDB(StorageConfig carCfg,
                                                  String myID,
                                                  String mySubType)
    {
        Field[] fieldName = carCfg.getClass().getDeclaredFields();
        EngineDaoImpl dao = DbManagerSpringImpl.getInstance().getEngineDao();
        List<Engine> infoList = null;
        try {
            infoList = dao.getByEngineIdAndType(myID, mySubType);
        } catch (RetainConfigDataAccessException ex) {
            ErrorHandle.reportError(
                    "Exception while obtaining engine types from db, " +
                    "catching exception and populating user-friendly message.", ex);
        }
        if (infoList == null || infoList.isEmpty()) {
            return carCfg;
        } else {
            // Rows are applied in list order, so if a name repeats, the last value wins.
            for (Engine info : infoList) {
                String tupleName = info.getPropertyName();
                String value = info.getPropertyValue();
                assignToField(carCfg, fieldName, tupleName, value);
            }
        }
        return carCfg;
    }

    /**
     * Allows direct injection of values into the instance's properties.
     * @param serverName
     * @param peaPath
     */
    public final void injectValues(String serverName, String peaPath){
        this.server = serverName;
        this.peaPath = peaPath;
        // Injection always switches to AUTH_PEA, whatever was set before.
        this.authMethod = 1;
    }

    public static final void setJunitServer(String s) {
        junitServer = s;
    }

    public static final void setJunitPeaPath(String s) {
        junitPeaPath = s;
    }

    public static final void setJunitAuthMethod(int i) {
        junitAuthMethod = i;
    }
}
