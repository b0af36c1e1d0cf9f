package com.dorroren.engine.caringo;

import com.caringo.client.ScspClientFactory;
import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.cfg.dao.RetainMessageDataAccessException;
import com.dorroren.dao.social.Document;
import com.dorroren.engine.DBStorageEngine;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.engine.RetainDBStorageEngine;
import com.dorroren.engine.StorageEngine;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.exceptions.RetainServerException;
import com.dorroren.exceptions.TransientRetainServerException;
import com.dorroren.hibernate.HappyHibernate;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.dorroren.perf.Performance;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.ArchiveResult;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.archive.StorageException;
import com.pelvidex.archive.StorageInfo;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Properties;

import org.hibernate.Session;

/**
 * Engine that connects to a Caringo CAS
 */
public class CaringoDBEngine extends StorageEngine {

    /**
     * For logging.
     */
    private static final MNLogger logger = MNLoggerImpl.getMNLogger(CaringoDBEngine.class);

    /** Storage Engine and StorageConfig must be of the Right(TM!) Type */
    private static final String UNSUP_OP_ERR = "StorageConfig must be of Type CaringoConfig";

    /** Performance counter for archive operations */
    private static final Performance perfTL = Performance.createInstance();

    /**
     * This allows access to the Caringo Client Factory
     */
    private static ScspClientFactory factory;

    /**
     * Lock to synchronize access to the factory.
     */
    private static final Object factory_lock = new Object();
    
   
    /**
     * Shared DB engine: every CaringoArchive built here gets it, and it handles the tag-ID lookups
     * and the DB store.
     */
    private final DBStorageEngine dbEngine;
    
 
    
    /**
     * Basic Constructor
     *
     * @param dbEngine
     */
    public CaringoDBEngine(DBStorageEngine dbEngine) {
        this.dbEngine = dbEngine;
        
    }


   
    /**
     * Writes an email along with its meta data to the Caringo CAS, unless an
     * instance already exists. Additionally, meta information about the email
     * is written to the DB. If the blob is written, the tag ID and the docID
     * will be set in the ASDoc.
     *
     * @param scfg
     *            the configuration for this storage method. A CaringoConfig. If
     *            you pass in the wrong type of config, things blow up.
     * @param asDoc
     *            the email to be archived.
     * @param is
     *            the stream holding the document to store.
     * @param storageInfo
     *            tells whether the data itself is to be stored.
     * @return the result of the archive
     * @throws StorageException
     *             on errors
     */
    @Override
    public ArchiveResult archiveEmail(StorageConfig scfg, ASDoc asDoc, InputStream is, StorageInfo storageInfo)
            throws StorageException {
        CaringoArchive archive = null;
        ArchiveResult emailAddedToDatabase= null;  
        // A wrong config type fails with an unchecked UnsupportedOperationException, not a
        // StorageException, so callers catching StorageException will not see it.
        if ( !(scfg instanceof CaringoConfig) ) {
            throw new UnsupportedOperationException(UNSUP_OP_ERR);
        }
        CaringoConfig carcfg = (CaringoConfig) scfg; // Re-Cast

        Properties meta = asDoc.getMeta();
        String docHash = asDoc.getHash();
        // Only the exact strings "true" and "yes" count; a missing or other value reads as false.
        boolean instanceExists = "true".equals(meta.getProperty("instanceExists"));
        boolean checked = "yes".equals(meta.getProperty("checked"));
        // An existence flag not yet marked "checked" is not trusted. It is re-verified against the
        // DB and the result is written back into the meta for later readers.
        if(instanceExists && !checked)
        {
        	instanceExists = getInstanceExists(scfg, docHash);
        	meta.setProperty("instanceExists", ""+instanceExists);
        }
        // The blob goes to the CAS only when no instance exists and storeData is set. Otherwise
        // only the DB record is written below.
        if (!instanceExists && storageInfo.isStoreData()) {
			
			if (logger.isDebugEnabled())
				logger.debug("document hash: " + docHash);		

			
         
         
        try {
            // JUnit mode and a disabled global counter both skip timing.
            if(!junitEnable && EngineGlobals.PERFORMANCE_COUNTER)
            {
                perfTL.start("fileArchive");
            }

            //
            // Actually Archive the doc over in the CAS
            String expireDays = asDoc.getMeta().getProperty("expireDays");
            // A missing or unparsable expireDays becomes 0.
            int days = StringUtils.stringToInt(expireDays, 0);
          
            archive =
                    new CaringoArchive(carcfg, asDoc, days, dbEngine);

           
                String uuid = archive.storeDocument(is);
                if(logger.isTraceEnabled()) {
                    logger.trace("Wrote blob as " + uuid + ",retaining document for " + days + " days");
                }
                // After a store, the tag ID keeps the original content hash while docID and hash
                // become the CAS uuid. For example, a hash "abc" stored as uuid "u1" gives tagID
                // "abc" and docID/hash "u1".
                asDoc.setTagID(docHash);
                asDoc.setDocID(uuid);
                asDoc.setHash(uuid);

            if(!junitEnable && EngineGlobals.PERFORMANCE_COUNTER)
            {
                perfTL.stop("fileArchive");
            }

        } catch(IOException e) {
            throw new StorageException(e);
        } catch (RetainServerException e) {
            throw new StorageException(e);
        } 
        }
        else if (logger.isTraceEnabled()) {
            logger.trace("skipping writing blob because an instance already exists: " + asDoc.getFileName() + " done. hash:" + docHash);
        }
        // docHash was read before setHash(uuid), so in both branches the DB record is keyed by the
        // original content hash.
        asDoc.setTagID(docHash);
        // In JUnit mode the DB is never touched; a placeholder result with a non-zero first value
        // stands in.
        emailAddedToDatabase = (!junitEnable ? dbEngine.dbStore(asDoc,docHash,storageInfo)
                : new ArchiveResult( 1/*Arbitrary non-0*/, null, null));
        return emailAddedToDatabase;
    }
    /**
     * Builds a bare doc with empty meta whose hash and docID are both the given ID. It is enough
     * for CAS lookups by that ID.
     */
    private ASDoc setUpASDoc(String docHash)
    {
        ASDoc asDoc = new ASDoc();
        Properties props = new Properties();
        asDoc.setMeta(props);
        asDoc.setHash(docHash);
        asDoc.setDocID(docHash);
        return asDoc;
    }
    /**
     * Deletes an email from the
     * CAS.
     *
     * @param scfg the storage config. must be of the proper subclass.
     * @param docHash the ID of the email.
     * @return success or failure of the delete.
     * @throws StorageException for failures
     */
    @Override
    public boolean deleteDocument(StorageConfig scfg, String docHash) throws StorageException {
        if ( !(scfg instanceof CaringoConfig) ) {
            throw new UnsupportedOperationException(UNSUP_OP_ERR);
        }
        CaringoConfig carCfg = (CaringoConfig)scfg;
        ASDoc asDoc = setUpASDoc(docHash);
        if(logger.isTraceEnabled()) {
            logger.trace("deleting...");
        }
        try {
            CaringoArchive archive = new CaringoArchive(carCfg, asDoc, dbEngine);
            return archive.deleteDocument();
        } catch (IOException e) {
            throw new StorageException(e);
        } catch (RetainServerException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Pull down a compressed email from storage
     *
     * @param scfg the storage config. Must be of the proper subclass.
     * @param docHash the ID for the document
     * @return the stream holding the document
     * @throws StorageException if it is a type mismatch or if there is a storage error.
     */
    @Override
    public InputStream getCompressedDocument(StorageConfig scfg, String docHash)
        throws StorageException
    {
        if ( !(scfg instanceof CaringoConfig) ) {
            throw new UnsupportedOperationException(UNSUP_OP_ERR);
        }
        CaringoConfig carCfg = (CaringoConfig)scfg;
        ASDoc asDoc = setUpASDoc(docHash);
        CaringoArchive archive = new CaringoArchive(carCfg, asDoc, dbEngine);
        if(logger.isTraceEnabled())
        {
            logger.trace("get (compressed, on a stream)...");
        }
        try {
            return archive.retrieveDocument();
        } catch (IOException e) {
            throw new StorageException(e);
        } catch (RetainServerException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Pull down a compressed email from storage
     *
     * @param scfg the storage config. Must be of the proper subclass.
     * @param docHash the ID for the document
     * @param os the stream to send the output to
     * @throws StorageException if it is a type mismatch or if there is a storage error.
     */
    @Override
    public void getCompressedDocument(StorageConfig scfg, String docHash, OutputStream os)
        throws StorageException
    {
        if ( !(scfg instanceof CaringoConfig) ) {
            throw new UnsupportedOperationException(UNSUP_OP_ERR);
        }
        CaringoConfig carCfg = (CaringoConfig)scfg;
        ASDoc asDoc = setUpASDoc(docHash);
        CaringoArchive archive = new CaringoArchive(carCfg, asDoc, dbEngine);
        if(logger.isTraceEnabled())
        {
            logger.trace("get (compressed)...");
        }
        InputStream is = null;
        try {
            is = archive.retrieveDocument();
            // Only the input stream is closed in finally, even if the copy fails; the output
            // stream stays open for the caller.
            SStreamer ss = new SStreamer(0, null, false, false, true);
            ss.copy(is, os);
        } catch (IOException e) {
            throw new StorageException(e);
        } catch (RetainServerException e) {
            throw new StorageException(e);
        } finally {
            StreamUtils.close(is);
        }
    }

    /**
     * Checks to see if an instance of a particular mail item exists
     *
     * @param scfg the storage config, a CaringoConfig
     * @param docID the tag ID of the document
     *
     * @return True according to whether an instance exists.
     *
     * @throws StorageException on failures.
     */
    @Override
    public boolean getInstanceExists(StorageConfig scfg, String docID) throws StorageException {
        if ( !(scfg instanceof CaringoConfig) ) {
            throw new UnsupportedOperationException(UNSUP_OP_ERR);
        }
        // Existence is decided from the DB by tag ID, not by asking the CAS. A fresh Hibernate
        // session is opened for every call.
        ASConfig cfg = ASConfig.getCfg();
        boolean result, exception = false;
        Session hsession = null;
        try {
            hsession = HibernateUtil.getSessionFactory(cfg).openSession();
            hsession.beginTransaction();

           

            boolean exists = false;

            Document doc = null;

            doc = dbEngine.getDocumentUsingTagID(hsession, docID, RetainDBStorageEngine.getServerId());
            exists = (doc != null);
           
            
            // Guarded by the cache's own monitor, shared with other users of deletionSafetyCache.
            // Only positive results are cached; an absent document never gets an entry.
            synchronized(StorageEngineFactory.deletionSafetyCache) {
                if(exists) {
                    StorageEngineFactory.deletionSafetyCache.put(docID, exists);
                }
                result = exists;
            }
        } catch(RetainMessageDataAccessException e) {
            exception = true;
            throw new StorageException(e);
        } catch (RuntimeException e) {
            exception = true;
            throw new StorageException(e);
        } finally {
            // The exception flag tells closeHibernate whether the work inside the session failed.
            new HappyHibernate(hsession).closeHibernate(exception);
        }
        return result;
    }

    /**
     * Retrieve a document's metainfo, for a response
     *
     * @param scfg the storage config. Must be of the proper subclass.
     * @param docHash the ID for the document
     * @return the document info
     * @throws StorageException if it is a type mismatch or if there is a storage error.
     */
    @Override
    public ASDoc getDocumentInfo(StorageConfig scfg, String docHash) throws StorageException {
        if ( !(scfg instanceof CaringoConfig) ) {
            throw new UnsupportedOperationException(UNSUP_OP_ERR);
        }
        CaringoConfig carpCfg = (CaringoConfig)scfg;
        ASDoc asDoc = setUpASDoc(docHash);
        CaringoArchive archive = new CaringoArchive(carpCfg, asDoc, dbEngine);
        if(logger.isTraceEnabled())
        {
            logger.trace("get document info...");
        }
        try {
            return archive.getDocumentInfo();
        } catch (IOException e) {
            throw new StorageException(e);
        } catch (RetainServerException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Initialize the connection to the CAS.
     *
     * @param cfg
     *            a CaringoConfig
     */
    @Override
    public void init(StorageConfig cfg) {
        // The factory is static and shared by every instance. The first successful init wins, and
        // later calls, even with other configs, return at once.
        synchronized(factory_lock) {
            try {
                if(factory != null) {
                    return;
                }

                logger.info("Caringo Engine starting...");

                /**
                 * First, let's populate a properties file with all of the right
                 * properties:
                 *  cluster.name=cluster.example
                 *  host.1=203.0.113.10
                 *  maxretries=3
                 *  maxpoolsize=4
                 *  port=80
                 */
                try {
                    // A wrong config type throws ClassCastException here; the outer catch logs it
                    // and leaves the factory null.
                    CaringoConfig ccfg = (CaringoConfig)cfg;
                    Properties car = generateProperties(ccfg);

                    factory = new ScspClientFactory(car);
                    
                    // If start fails, the outer catch resets factory to null, so the next
                    // getFactory call tries again.
                    factory.start();

                    //Yes.  This is a JVM wide setting!
                    Security.setProperty("networkaddress.cache.ttl" , ""+ EngineGlobals.DNS_CACHE_SECONDS_HCAP);
                } catch(IOException ie) {
                    throw ie;
                }
            } catch(Exception e) {
                logger.fatal(e);
                logger.fatal("Caringo engine will not initialize!");
                factory = null;
            }
        }
    }

    /**
     * Builds client properties from the config. For hostname " a, ,b" it gives host.1=a and
     * host.2=b with the type unchanged. For "a" alone it gives host.1=a, host=a and type
     * roundrobin. A list with no non-blank names throws IOException.
     */
    public Properties generateProperties(CaringoConfig ccfg) throws IOException {
         Properties car = new Properties(); 
         car.setProperty("cluster.name", ccfg.getClustername());
                    car.setProperty("maxretries", ccfg.getMaxRetries()+"");
                    car.setProperty("maxpoolsize", ccfg.getMaxpoolsize()+"");
                    car.setProperty("port", ccfg.getPort()+"");
                   

                    String type = ccfg.getType();
                    // The type must not be null. Only zeroconf skips the host list, and then no
                    // host.N keys are written.
                    if(!type.equals("zeroconf")) {//Only 'zeroconf' does NOT care about the hostnames.
                        int hostnum = 0;
                        
                        String hostList = ccfg.getHostname();
                        if (hostList!=null){
                            String[] hostArray = hostList.split(",");
                            for (int i=0; i<hostArray.length ; i++) {
                                String host = hostArray[i].trim();
                                // Blank entries are dropped without using up a number, so host.N
                                // stays consecutive from 1.
                                if(host.length() != 0) {
                                    hostnum++;
                                    car.setProperty("host."+hostnum, host);
                                }
                            }
                            // A single host overrides the configured type with roundrobin and is
                            // also published under the plain "host" key.
                            if(hostnum == 1)   { // single host
                                type = ("roundrobin");
                                car.setProperty("host", car.getProperty("host.1"));
                            }
                        }
                        if(hostnum == 0) { //there are no valid hostnames
                            throw new IOException("No valid hostnames assigned!");
                        }
                    }

                    car.setProperty("type", type);

                    // Fixed at 30 and not taken from the config; the key is used as written.
                    car.setProperty("exile.timout", "30");
        return car;

    }

    
    @Override
    public void destroy(StorageConfig cfg) {
        logger.info("Caringo Client Engine being shut down...");
        // Uses the same lock as init, so a shutdown cannot interleave with a start. Afterwards the
        // next getFactory call re-initializes.
        synchronized(factory_lock) {
            if(factory != null) {
                factory.stop();
            }
            factory = null;
        }
    }
    
    
    /**
     * Static, so enabling it affects every engine instance in the JVM.
     */
    private static boolean junitEnable=false;

    /**
     * Enable JUnit testing.  When enabled, performance counters are skipped and
     * archiveEmail() does not call dbStore().
     *
     * @param enable ...
     */
    public static void setJUnit(boolean enable) {
        junitEnable = enable;
    }

    /**
     * Gets a Caringo ScspClientFactory
     *
     * @return the caringo factory
     */
    public static ScspClientFactory getFactory(StorageConfig cfg, DBStorageEngine dbEngine)
        throws TransientRetainServerException {
        // Lazy start under the same lock. init re-enters factory_lock from this thread, which Java
        // monitors allow.
        synchronized(factory_lock) {
            if(factory == null) {
                new CaringoDBEngine(dbEngine).init(cfg);
            }
            // Still null means init failed and only logged. The failure is reported as transient
            // so callers may retry.
            if(factory == null) {
                logger.fatal("Storage Engine is not working.");
                throw new TransientRetainServerException("Caringo Storage Engine is not initializing");
            }
            return factory;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public String getStorageType() {
        return "caringo";
    }

    @SuppressWarnings("unchecked")
    @Override
    public StorageConfig newStorageConfig() {
       return StorageConfigFactory.getConfig("caringo");
    }
}
