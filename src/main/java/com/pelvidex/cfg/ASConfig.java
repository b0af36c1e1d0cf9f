/*
 * Holds the server's settings in one shared instance that other code reaches through the static
 * getCfg methods. The first getCfg call builds that instance: a bare one in JUnit mode, otherwise
 * XMLConfig.load by class name, with fresh defaults when no stored file is found. It then pushes
 * the stored logging fields onto the log4j loggers and makes sure a SolrCloud configuration
 * exists. reloadCfg drops the cached instance so the next build reloads it, unless injectCfg has
 * pinned one. The static logging helpers read from the root logger's appender and write to the
 * root, indexing and datastore appenders. The path helpers build URLs from the shared static
 * contextPath.
 */
package com.pelvidex.cfg;

import com.dorroren.branding.BrandingFactory;
import com.dorroren.model.indexing.ServerConfig;
import com.dorroren.model.indexing.SolrCloudConfig;
import com.dorroren.utils.Service;
import com.dorroren.utils.StringUtils;
import com.dorroren.utils.XMLConfig;
import com.dorroren.utils.XStreamHelper;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

import org.apache.log4j.CleaningCompressingRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Extends XMLConfig, whose static load rebuilds an instance from the class name. Implements
 * StorageConfig so storage code can read the paths and methods from this same object.
 */
public class ASConfig extends XMLConfig implements StorageConfig {
    /**
     * Appended to contextPath by scriptPath.
     */
    private final static String SCRIPT = "/330/scripts";

    /**
     * The logger for this class
     */
    private static final MNLogger log = MNLoggerImpl.getMNLogger(
            ASConfig.class);

    /**
     * setLogLevel and setLoggingEnabled change these three loggers together with the root logger.
     * Appenders are looked up only on INDEXING_LOGGER ("X") and DATASTORE_LOGGER ("Y"). The
     * extractor logger gets level changes only.
     */
    private final static String INDEXING_LOGGER = "com.dorroren.indexing";
    private final static String INDEXING_LOGGER_2 = "com.dorroren.extractor";
    private final static String DATASTORE_LOGGER="com.dorroren.datastore";
    
    /**
     * Static, so every instance and every path helper shares it. It starts from the branding
     * context, and getCfg(String) replaces it whenever it is given a non-null value.
     */
    private static String contextPath = BrandingFactory.getInstance().getRetainServerContext();
    /**
     * True exactly while injectCfg holds a non-null configuration. reloadCfg then keeps the cached
     * instance instead of clearing it.
     */
    private static volatile boolean ignoreReloadAttempt = false;

    /**
     * Cached shared instance. It is read and written only inside the class-synchronized static
     * methods.
     */
    private static ASConfig ascfg = null;
    /**
     * Each new instance gets its initial value from StringUtils.getInitialSalt. workerPass below
     * is set the same way.
     */
    private String serverID = StringUtils.getInitialSalt();
    private String workerPass = StringUtils.getInitialSalt();

    private volatile boolean exportXML = false;

    private volatile boolean mailErrors = false;
    private String mailServer = "";
    private String mailFrom = BrandingFactory.getInstance().getDefaultMailFrom();
    private String mailUser = "";
    private String mailPassword = "";
    private String mailTo = "";

    /**
     * WARNING: Do not change these settings once this instance has been activated!
     */
    private String docIDHashMethod = "SHA-1";
    /**
     * Compression and encryption both default to "none". The activation warning above applies to
     * both fields as well.
     */
    private String compressionMethod = "none";
    private String encryptionMethod = "none";

    /**
     * Main database defaults. The configuration-database getters fall back to the driver, user and
     * password here when their own values are empty.
     */
    private String DBDriver = "com.mysql.jdbc.Driver";
    private String DBURL = "jdbc:mysql://localhost/"+BrandingFactory.getInstance().getMessageDBName();
    private String DBUser = "root";
    private String DBPass = "";

    /**
     * location settings
     */
    private boolean childLockedToBase = true;
    /**
     * The paths below are built from basePath only when the fields are initialised. For example,
     * on Unix they start as "/NotInitialized/Archive", "/NotInitialized/xml" and so on. A later
     * setBasePath does not update them.
     */
    private String basePath = File.separator + "NotInitialized";
    private String archivePath = basePath + File.separator + "Archive";
    private String xmlPath = basePath + File.separator + "xml";
    private String indexPath = basePath + File.separator + "index";
    private String backupPath = basePath + File.separator + "backup";
    private String licensePath = basePath + File.separator + "license";
    private String EBDBPath = basePath + File.separator + "ebdb";
    /**
     * getExportPath rebuilds this from the current basePath when it is null.
     */
    private volatile String exportPath = basePath + File.separator + "export";

    /**
     * WARNING: Do not change the storage type setting once this instance has been activated!
     */
    private String storageType = "datastore_process";

    /**
     * Setup progress flags, each changed only through its own setter. isCompletelyDone combines
     * initDone and initConfDB.
     */
    private volatile boolean preserveAbook = false;
    private volatile boolean initNotify = false;
    private volatile boolean initPaths = false;
    private volatile boolean initEmbeddedDB = false;
    private volatile boolean initAdminAccount = false;
    private volatile boolean initEnterpriseDB = false;
    private volatile boolean initGWSOAP = false;
    private volatile boolean initDone = false;
//start indexing
    private volatile boolean initIndex = false;
    //default index engine
    private String indexEngine = "lucene";
    //default/proposed port for remote engine
    private volatile int indexBasePort = 10000;
    //host of the remote index engine
    private volatile String indexHost = "";
    //http or https
    private String indexProtocol = "http";
// this is the index setting
    private URI indexURI;

    /**
     * The second half of the isCompletelyDone check.
     */
    private volatile boolean initConfDB = false;
    /**
     * The empty defaults let the driver, user and password getters fall back to the main DB
     * values. The URL has no such fallback.
     */
    private String confDBDriver = "";
    private String confDBURL = "";
    private String confDBUser = "";
    private String confDBPass = "";

// start LOGGING
    public volatile String logLevel = Logger.getRootLogger().getLevel().toString();
    /**
     * These public logging fields are saved with the configuration. getCfg applies them to log4j
     * when it builds the instance. They are not updated when the static setters change the loggers
     * directly.
     */
    public volatile boolean loggingEnabled = true;
    public volatile boolean logCompressingEnabled = true;
    public volatile boolean logAgingEnabled = true;
    public volatile int maxAgeInDays = 10;


    /**
     * Returned as is by the deprecated getTmpPath.
     */
    private String tmpPath = "/tmp"; //linux:"/tmp" windows:"\\temp"
    /**
     * Selects the folder under design/ that imagePath and cssPath point to.
     */
    private String design = "dorroren"; //orange, dorroren...
    
    private String soapHost = "";
    private String soapPort = "7191";
    private String soapTAppName = BrandingFactory.getInstance().getTrustedAppKeyName();
    private String TAKey = "";
    /**
     * Kept as an int.
     */
    private volatile int soapSSL = 1; //0:disable, 1:enable
    
    private String webaccessURL = "http://192.168.100.230/gw/webacc";

    private String storageURL = "";
    private String storageUser = "";
    private String storagePass = "";

    //START APACHE SOLR CLOUD
    private SolrCloudConfig solrCloudConfig;

    /**
     * A single static server entry, handed to every SolrCloudConfig that setDefaultSolrCloudConfig
     * creates.
     */
    private static ServerConfig solrCloudDefaultServer = new ServerConfig("http", "DEFAULT_NODE", "localhost", new Integer(8983), "/solr");

    //END APACHE SOLR CLOUD

    /**
     * 200KB
     */
    private int indexDocSize = 200*1024;
    
    /**
     * Read and written only through its deprecated accessors.
     */
    private boolean allowLeadingWildcard = false;
    
    /**
     * When true, getCfg builds a new instance instead of calling XMLConfig.load. It is set through
     * setJUnit.
     */
    private static volatile boolean junitEnable = false;

    /**
     * returns the default redline path
     */
    public String redlinePath() {
        // All path helpers prefix contextPath at call time, so a later getCfg(String) changes what
        // they return.
        return contextPath + "/Redline";
    }

    /**
     * returns the default scipts path
     */
    public String scriptPath() {
        return contextPath + SCRIPT;
    }

    /**
     * returns the default Patch path
     */
    public String getPatchPath() {
        return contextPath + "/Patch";
    }

    /**
     * returns the default doc path
     */
    public String getDocPath() {
        return contextPath + "/doc";
    }

    /**
     * returns the default help path
     */
    public String helpPath() {
        return contextPath + "/help";
    }

    /**
     * returns the default image path
     */
    public String imagePath() {
        // Combines contextPath and design. For example, contextPath "/app" with design "dorroren"
        // gives "/app/design/dorroren/images".
        return contextPath + "/design/" + design + "/images";
    }

    /**
     * returns the default stylesheet path
     */
    public String cssPath() {
        // Same shape as imagePath, ending in "/stylesheets".
        return contextPath + "/design/" + design + "/stylesheets";
   }

    public String getUtilPath() {
        return contextPath + "/Util";
    }

    /**
     * returns the path to Manager
     */
    public String webPath() {
        return contextPath + "/Manager";
    }

    /**
     * returns the path to User
     */
    public String userPath() {
        return contextPath + "/User";
    }

    /**
     * returns the path to Server
     */
    public String getRSPath() {
        return contextPath + "/Server";
    }

    /**
     * returns the path to User
     */
    public String getRUPath() {
        // Delegates, so it always returns the same value as userPath.
        return userPath();
    }

    
    /**
     * A non-null argument replaces the static contextPath before the shared instance is returned.
     * A null argument leaves the current context as it is.
     */
    public static synchronized ASConfig getCfg(String contextPth) {
        if (contextPth != null) {
            contextPath = contextPth;
        }

        return getCfg();
    }

    /**
     * Sets the shared configuration; while one is injected, reloadCfg keeps it.
     */
    public static synchronized void injectCfg(ASConfig cfg) {
        // Passing null clears the cache and turns reload protection off again. The next getCfg
        // then builds a new instance.
        ascfg = cfg;
        ignoreReloadAttempt = ascfg != null;
    }

    public static synchronized ASConfig getCfg() {

        // A cached instance is returned as is, so the logging settings are applied only when the
        // instance is first built.
        if (ascfg != null) {
            return ascfg;
        }
        // JUnit mode touches no stored file.
        if (junitEnable) {
            ascfg = new ASConfig();
            ascfg.setDefaultSolrCloudConfig();
        } else {
            try {
                // Any IOException other than FileNotFoundException is handled below.
                ascfg = (ASConfig) XMLConfig.load(ASConfig.class.getName());
            } catch (FileNotFoundException fnfe) {
                // The new default instance is only cached here, not written back.
                log.debug("Could not find ASConfig, creating new one!");
                ascfg = new ASConfig();
            } catch (IOException ioex) {
                log.error("", ioex);
                // ascfg stays null, so the next getCfg call tries to load again.
                throw new IllegalStateException(ioex.getMessage(), ioex);
            }
        }

        // apply the stored logging settings to the loggers
        if (ascfg != null && ascfg.logLevel != null) {
            // The stored level is set first. The check below may then override it with OFF, so a
            // disabled configuration ends with every logger off.
            setLogLevel(ascfg.logLevel);
            if (!ascfg.loggingEnabled) {
                setLoggingEnabled(false);
            }
            setCompressEnabled(ascfg.logCompressingEnabled);
            setAgingEnabled(ascfg.logAgingEnabled);
            setMaxAge(ascfg.maxAgeInDays);
        }
        
        //a loaded configuration may lack the SolrCloud settings
        if (ascfg != null) {
            // This only fills in a missing SolrCloudConfig and keeps an existing one. The JUnit
            // branch calling it earlier is therefore harmless.
            ascfg.setDefaultSolrCloudConfig();
        }

        return ascfg;
    }

    public static synchronized ASConfig reloadCfg() {

        // An injected configuration survives the reload and is simply returned again by getCfg.
        if (!ignoreReloadAttempt) {
            ascfg = null;
        }

        ascfg = getCfg();
        return ascfg;
    }

    /**
     * Appenders of the root, indexing and datastore loggers
     */
    private static CleaningCompressingRollingFileAppender getLoggerAppender() {
        // Returns null when the root logger has no appender named "R". Each caller checks for
        // that.
        return (CleaningCompressingRollingFileAppender) Logger.getRootLogger().getAppender("R");
    }

    private static CleaningCompressingRollingFileAppender getIndexingLoggerAppender() {
        return (CleaningCompressingRollingFileAppender) Logger.getLogger(INDEXING_LOGGER).getAppender("X");
    }

    private static CleaningCompressingRollingFileAppender getDataStoreLoggerAppender() {
        return (CleaningCompressingRollingFileAppender) Logger.getLogger(DATASTORE_LOGGER).getAppender("Y");
    }
    
    /**
     * Only the root appender is consulted. It answers false when there is none.
     */
    public static boolean getAgingEnabled() {
        CleaningCompressingRollingFileAppender appender = getLoggerAppender();
        if (appender != null) {
            return appender.getAgingEnabled();
        } else {
            return false;
        }
    }

    /**
     * The setting is applied to each of the three appenders that exists, and missing ones are
     * skipped. setMaxAge and setCompressEnabled follow the same pattern.
     */
    public static void setAgingEnabled(boolean enabled) {
        CleaningCompressingRollingFileAppender appender = getLoggerAppender();
        CleaningCompressingRollingFileAppender appender2 = getIndexingLoggerAppender();
        CleaningCompressingRollingFileAppender appender3 = getDataStoreLoggerAppender();

        if (appender != null) {
            appender.setAgingEnabled(enabled);
        }
        if (appender2 != null) {
            appender2.setAgingEnabled(enabled);
        }
         if (appender3 != null) {
            appender3.setAgingEnabled(enabled);
        }
    }

    /**
     * Reports 0 when the root appender is missing.
     */
    public static int getMaxAge() {
        CleaningCompressingRollingFileAppender appender = getLoggerAppender();
        if (appender != null) {
            return appender.getMaxAge();
        } else {
            return 0;
        }
    }

    public static void setMaxAge(int maxAge) {
        CleaningCompressingRollingFileAppender appender = getLoggerAppender();
        CleaningCompressingRollingFileAppender appender2 = getIndexingLoggerAppender();
        CleaningCompressingRollingFileAppender appender3 = getDataStoreLoggerAppender();
        if (appender != null) {
            appender.setMaxAge(maxAge);
        }
        if (appender2 != null) {
            appender2.setMaxAge(maxAge);
        }
         if (appender3 != null) {
            appender3.setMaxAge(maxAge);
        }
    }

    public static boolean getCompressEnabled() {
        CleaningCompressingRollingFileAppender appender = getLoggerAppender();
        if (appender != null) {
            return appender.getCompressEnabled();
        } else {
            return false;
        }
    }

    public static void setCompressEnabled(boolean enabled) {
        CleaningCompressingRollingFileAppender appender = getLoggerAppender();
        CleaningCompressingRollingFileAppender appender2 = getIndexingLoggerAppender();
        CleaningCompressingRollingFileAppender appender3 = getDataStoreLoggerAppender();
        if (appender != null) {
            appender.setCompressEnabled(enabled);
        }
        if (appender2 != null) {
            appender2.setCompressEnabled(enabled);
        }
         if (appender3 != null) {
            appender3.setCompressEnabled(enabled);
        }
    }

    /**
     * Any level other than OFF counts as enabled, including levels set through setLogLevel.
     */
    public static boolean getLoggingEnabled() {
        return Logger.getRootLogger().getLevel() != Level.OFF;
    }

    public static void setLoggingEnabled(boolean enabled) {
        // Enabling sets ALL rather than restoring the earlier level, so a level chosen through
        // setLogLevel is lost by an off-then-on cycle.
        Logger.getRootLogger().setLevel(enabled ? Level.ALL : Level.OFF);
        Logger.getLogger(INDEXING_LOGGER).setLevel(enabled ? Level.ALL : Level.OFF);
        Logger.getLogger(INDEXING_LOGGER_2).setLevel(enabled ? Level.ALL : Level.OFF);
        Logger.getLogger(DATASTORE_LOGGER).setLevel(enabled ? Level.ALL : Level.OFF);
    }

    public static int getLogLevel() {
        // Gives log4j's numeric value of the root logger's level.
        return Logger.getRootLogger().getLevel().toInt();
    }

    public static void setLogLevel(String level) {
        // log4j's Level.toLevel(String) returns DEBUG for a name it does not recognise, so an
        // unknown name sets every logger to DEBUG.
        Logger.getRootLogger().setLevel(Level.toLevel(level));
        Logger.getLogger(INDEXING_LOGGER).setLevel(Level.toLevel(level));
        Logger.getLogger(INDEXING_LOGGER_2).setLevel(Level.toLevel(level));
        Logger.getLogger(DATASTORE_LOGGER).setLevel(Level.toLevel(level));
    }

    //getters and setters
    public boolean isExportXML() {
        return exportXML;
    }

    public void setExportXML(boolean exportXML) {
        this.exportXML = exportXML;
    }

    public boolean isMailErrors() {
        return mailErrors;
    }

    public void setMailErrors(boolean mailErrors) {
        this.mailErrors = mailErrors;
    }

    public String getMailServer() {
        return mailServer;
    }

    public void setMailServer(String mailServer) {
        this.mailServer = mailServer;
    }

    public String getMailFrom() {
        return mailFrom;
    }

    public void setMailFrom(String mailFrom) {
        this.mailFrom = mailFrom;
    }

    public String getMailUser() {
        return mailUser;
    }

    public void setMailUser(String mailUser) {
        this.mailUser = mailUser;
    }

    public String getMailPassword() {
        return mailPassword;
    }

    public void setMailPassword(String mailPassword) {
        this.mailPassword = mailPassword;
    }

    public String getMailTo() {
        return mailTo;
    }

    public void setMailTo(String mailTo) {
        this.mailTo = mailTo;
    }

    @Deprecated
    public String getSoapHost() {
        return soapHost;
    }

    @Deprecated
    public void setSoapHost(String soapHost) {
        this.soapHost = soapHost;
    }

    @Deprecated
    public String getSoapPort() {
        return soapPort;
    }

    @Deprecated
    public void setSoapPort(String soapPort) {
        this.soapPort = soapPort;
    }

    @Deprecated
    public String getSoapTAppName() {
        // A null stored name, for example from an older saved file, falls back to the branding's
        // trusted-app key name.
        return soapTAppName == null ? BrandingFactory.getInstance().getTrustedAppKeyName() : soapTAppName;
    }

    @Deprecated
    public void setSoapTAppName(String soapTAppName) {
        this.soapTAppName = soapTAppName;
    }

    @Deprecated
    public int getSoapSSL() {
        return soapSSL;
    }

    @Deprecated
    public void setSoapSSL(int soapSSL) {
        this.soapSSL = soapSSL;
    }

    @Deprecated
    public String getTAKey() {
        return TAKey;
    }

    @Deprecated
    public void setTAKey(String key) {
        TAKey = key;
    }

    public String getDocIDHashMethod() {
        return docIDHashMethod;
    }

    public void setDocIDHashMethod(String docIDHashMethod) {
        this.docIDHashMethod = docIDHashMethod;
    }

    public String getCompressionMethod() {
        return compressionMethod;
    }

    public void setCompressionMethod(String compressionMethod) {
        this.compressionMethod = compressionMethod;
    }

    public String getEncryptionMethod() {
        return encryptionMethod;
    }

    public void setEncryptionMethod(String encryptionMethod) {
        this.encryptionMethod = encryptionMethod;
    }

    @Deprecated
    public String getWebaccessURL() {
        return webaccessURL;
    }

    @Deprecated
    public void setWebaccessURL(String webaccessURL) {
        this.webaccessURL = webaccessURL;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    @Deprecated
    public String getTmpPath() {
        return tmpPath;
    }

    @Deprecated
    public void setTmpPath(String tmpPath) {
        this.tmpPath = tmpPath;
    }

    public String getWorkerPass() {
        return workerPass;
    }

    public void setWorkerPass(String workerPass) {
        this.workerPass = workerPass;
    }

    public String getDesign() {
        return design;
    }

    public void setDesign(String design) {
        this.design = design;
    }

    public String getDBDriver() {
        return DBDriver;
    }

    public void setDBDriver(String driver) {
        DBDriver = driver;
    }

    public String getDBURL() {
        return DBURL;
    }

    public void setDBURL(String dburl) {
        DBURL = dburl;
    }

    public String getDBUser() {
        return DBUser;
    }

    public void setDBUser(String user) {
        DBUser = user;
    }

    public String getDBPass() {
        return DBPass;
    }

    public void setDBPass(String pass) {
        DBPass = pass;
    }

    @Deprecated
    public int getIndexDocSize() {
        return indexDocSize;
    }

    @Deprecated
    public void setIndexDocSize(int indexDocSize) {
        this.indexDocSize = indexDocSize;
    }
    
    @Deprecated
    public boolean isAllowLeadingWildcard() {
        return allowLeadingWildcard;
    }

    @Deprecated
    public void setAllowLeadingWildcard(boolean allowLeadingWildcard) {
        this.allowLeadingWildcard = allowLeadingWildcard;
    }

    @Deprecated
    public String getStorageURL() {
        return storageURL;
    }

    @Deprecated
    public void setStorageURL(String storageURL) {
        this.storageURL = storageURL;
    }

    @Deprecated
    public String getStorageUser() {
        return storageUser;
    }

    @Deprecated
    public void setStorageUser(String storageUser) {
        this.storageUser = storageUser;
    }

    @Deprecated
    public String getStoragePass() {
        return storagePass;
    }

    @Deprecated
    public void setStoragePass(String storagePass) {
        this.storagePass = storagePass;
    }

    public boolean isPreserveAbook() {
        return preserveAbook;
    }

    public void setPreserveAbook(boolean preserveAbook) {
        this.preserveAbook = preserveAbook;
    }

    public boolean isInitNotify() {
        return initNotify;
    }

    public void setInitNotify(boolean initNotify) {
        this.initNotify = initNotify;
    }

    public boolean isInitPaths() {
        return initPaths;
    }

    public void setInitPaths(boolean initPaths) {
        this.initPaths = initPaths;
    }

    public boolean isInitEmbeddedDB() {
        return initEmbeddedDB;
    }

    public void setInitEmbeddedDB(boolean initEmbeddedDB) {
        this.initEmbeddedDB = initEmbeddedDB;
    }

    public boolean isInitAdminAccount() {
        return initAdminAccount;
    }

    public void setInitAdminAccount(boolean initAdminAccount) {
        this.initAdminAccount = initAdminAccount;
    }

    public boolean isInitEnterpriseDB() {
        return initEnterpriseDB;
    }

    public void setInitEnterpriseDB(boolean initEnterpriseDB) {
        this.initEnterpriseDB = initEnterpriseDB;
    }

    @Deprecated
    public boolean isInitGWSOAP() {
        return initGWSOAP;
    }

    @Deprecated
    public void setInitGWSOAP(boolean initGWSOAP) {
        this.initGWSOAP = initGWSOAP;
    }

    public boolean isInitDone() {
        return initDone;
    }

    public void setInitDone(boolean initDone) {
        this.initDone = initDone;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public boolean isChildLockedToBase() {
        return childLockedToBase;
    }

    public void setChildLockedToBase(boolean childLockedToBase) {
        this.childLockedToBase = childLockedToBase;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getArchivePath() {
        return archivePath;
    }

    public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
    }

    public String getXmlPath() {
        return xmlPath;
    }

    public void setXmlPath(String xmlPath) {
        this.xmlPath = xmlPath;
    }

    public String getIndexPath() {
        return indexPath;
    }

    public void setIndexPath(String indexPath) {
        this.indexPath = indexPath;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    public String getLicensePath() {
        return licensePath;
    }

    public void setLicensePath(String licensePath) {
        this.licensePath = licensePath;
    }

    @Deprecated
    public String getEBDBPath() {
        return EBDBPath;
    }

    @Deprecated
    public void setEBDBPath(String path) {
        EBDBPath = path;
    }

    public String getExportPath() {
        // The fallback uses the current basePath. For example, basePath "/data" with a null
        // exportPath gives "/data/export" on Unix.
        return exportPath == null ? (basePath + File.separator + "export") : exportPath;
    }

    public void setExportPath(String path) {
        exportPath = path;
    }

    /**
     * Takes effect only while nothing is cached, since getCfg returns a cached instance before
     * checking the flag.
     */
    public static void setJUnit(boolean enable) {
        junitEnable = enable;
    }

    public boolean isInitIndex() {
        return initIndex;
    }

    public void setInitIndex(boolean initIndex) {
        this.initIndex = initIndex;
    }

    public String getIndexEngine() {
        // A null engine reads as the "lucene" default.
        return indexEngine == null ? "lucene" : indexEngine;
    }

    public void setIndexEngine(String indexEngine) {
        this.indexEngine = indexEngine;
    }

    public int getIndexBasePort() {
        // Any value below 1 reads as 10000. For example, a stored 0 or -5 returns 10000, while 1
        // is returned as is.
        return indexBasePort < 1 ? 10000 : indexBasePort;
    }

    public void setIndexBasePort(int indexBasePort) {
        this.indexBasePort = indexBasePort;
    }

    public String getIndexHost() {
        // Null reads as an empty host.
        return indexHost == null ? "" : indexHost;
    }

    public void setIndexHost(String indexHost) {
        this.indexHost = indexHost;
    }

    public String getIndexProtocol() {
        // Null reads as "http".
        return indexProtocol == null ? "http" : indexProtocol;
    }

    public void setIndexProtocol(String indexProtocol) {
        this.indexProtocol = indexProtocol;
    }

    public boolean isInitConfDB() {
        return initConfDB;
    }

    public void setInitConfDB(boolean initConfDB) {
        this.initConfDB = initConfDB;
    }

    public String getConfDBDriver() {
        // When Service.hasLength rejects confDBDriver, the main DBDriver is returned instead. The
        // user and password getters below work the same way.
        return !Service.hasLength(confDBDriver) ? DBDriver : confDBDriver;
    }

    public void setConfDBDriver(String confDBDriver) {
        this.confDBDriver = confDBDriver;
    }

    public String getConfDBURL() {
        // Unlike the other configuration-database getters, this one has no fallback to DBURL.
        return confDBURL;
    }

    public void setConfDBURL(String confDBURL) {
        this.confDBURL = confDBURL;
    }

    public String getConfDBUser() {
        return !Service.hasLength(confDBUser) ? DBUser : confDBUser;
    }

    public void setConfDBUser(String confDBUser) {
        this.confDBUser = confDBUser;
    }

    public String getConfDBPass() {
        return !Service.hasLength(confDBPass) ? DBPass : confDBPass;
    }

    public void setConfDBPass(String confDBPass) {
        this.confDBPass = confDBPass;
    }

    @Override
    public String toString() {
        // Serialises the whole object to XML through XStreamHelper.
        return XStreamHelper.toXML(this);
    }

    public boolean isCompletelyDone() {
        // True only after both initDone and initConfDB have been set.
        return initDone && initConfDB;
    }

    public URI getIndexURI() {
        return indexURI;
    }

    public void setIndexURI(URI indexURI) {
        this.indexURI = indexURI;
    }

    public SolrCloudConfig getSolrCloudConfig() {
        return solrCloudConfig;
    }

    public void setSolrCloudConfig(SolrCloudConfig solrCloudConfig) {
        this.solrCloudConfig = solrCloudConfig;
    }

    public void setDefaultSolrCloudConfig() {
        // An existing configuration is kept. Only a null one is replaced by a new SolrCloudConfig
        // holding the shared default node.
        if (this.solrCloudConfig == null) {
            this.solrCloudConfig = new SolrCloudConfig();
            this.solrCloudConfig.addServerToClusterList(solrCloudDefaultServer);
        }
    }

}
