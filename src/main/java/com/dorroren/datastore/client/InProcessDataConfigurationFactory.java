/*
 * Lazily builds one process-wide configuration and hands it out through two accessors, both
 * synchronized on the class. rebuild assembles a BaseDataStoreConfiguration from an
 * ASConfig-backed provider, a Hibernate session factory and 65536L. It then installs NullManager
 * reaper and compression tasks, large and small blob stores bound to the same configuration, and
 * the large-blob container. getInstanceAndSwitchIfNeeded passes the result to
 * DataStoreThreadLauncher, which may replace the NullManagers with real tasks.
 */
package com.dorroren.datastore.client;

import com.dorroren.cfg.dao.RetainMessageDataAccessException;
import com.dorroren.datastore.blob.LargeBlobStore;
import com.dorroren.datastore.blob.SmallBlobStore;
import com.dorroren.datastore.exceptions.DBStoreException;
import com.dorroren.datastore.factory.DBStoreFactory;
import com.dorroren.datastore.interfaces.DBStore;
import com.dorroren.datastore.model.BaseDataStoreConfiguration;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.datastore.model.DataStoreContainer;
import com.dorroren.datastore.workers.NullManager;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import org.hibernate.SessionFactory;

/** 
 * Builds and holds the in-process DataStoreConfiguration, based on the ASConfig.
 */
public class InProcessDataConfigurationFactory {
    /**
     * Logs under the DataStoreThreadLauncher category, not this class's.
     */
    protected final static MNLogger logger = MNLoggerImpl.getMNLogger(DataStoreThreadLauncher.class);
    
    /**
     * Combines DataStoreConfiguration with StorageConfig so one object can serve both the data
     * store and storage engines. It adds no behaviour of its own.
     */
    public static class InProcessDataConfiguration extends DataStoreConfiguration implements StorageConfig {
        public InProcessDataConfiguration(BaseDataStoreConfiguration base) {
            super(base);
        }
    }
    
    private static final DataStoreThreadLauncher launcher = new DataStoreThreadLauncher();
    
    /**
     * Stays null if rebuild fails, so the next getInstance call tries again.
     */
    private static InProcessDataConfiguration config;
    
    /**
     * Returns null for as long as building fails, retrying on each call.
     */
    public synchronized static InProcessDataConfiguration getInstance() {
        if (config == null) {
            logger.info("Initializing DataStoreConfiguration...");
            config = rebuild();
        }
        return config;
    }
    
    public synchronized static StorageConfig getInstanceAndSwitchIfNeeded(boolean reaper, boolean compression) {
        InProcessDataConfiguration c = getInstance(); 
        // launch takes compression first and the reaper flag second, the reverse of this method's
        // parameter order.
        launcher.launch(compression, reaper, c);
        return c;
    }
    
    private static InProcessDataConfiguration rebuild() {
        ASConfig cfg = ASConfig.getCfg();
        InProcessDataConfiguration c;
        try {
            BaseDataStoreConfiguration b = new BaseDataStoreConfiguration(
                    new ASConfigDataStoreConfigurationProvider(),
                    buildSessionFactory(cfg),
                    65536L);
            c = new InProcessDataConfiguration(b);
        } catch (RetainMessageDataAccessException e) {
            ErrorHandle.reportError("Can't get session factory", e);
            // Without a session factory no configuration is built, and getInstance returns null.
            return null;
        }
        // Placeholder tasks are set here so the launcher later takes its switch path rather than
        // building tasks from scratch.
        c.setReaper(new NullManager(true));
        c.setCompression(new NullManager(true));
        c.setLargeBlob(new LargeBlobStore(c));
        c.setSmallBlob(new SmallBlobStore(c));
        DataStoreContainer container = getContainer(c);
        // Failing to obtain the large-blob container discards the whole configuration.
        if (container == null) return null;
        c.setLargeBlobContainer(container);
        return c;
    }    
    
    private static SessionFactory buildSessionFactory(ASConfig cfg) throws RetainMessageDataAccessException {
        return HibernateUtil.getSessionFactory(cfg);
    }
    
    private static DataStoreContainer getContainer(DataStoreConfiguration my) {
        // Begins a transaction, fetches or creates the large-blob container and commits. On
        // DBStoreException it reports the error, calls setException(true) on the transaction and
        // returns null. The transaction is closed in every case.
        DBStore dbStore = DBStoreFactory.newInstance(my);
        try {
            dbStore.transaction().begin();
            DataStoreContainer container = dbStore.getOrCreateLargeBlobContainer();
            dbStore.transaction().commit();
            return container;
        } catch (DBStoreException e) {
            ErrorHandle.reportError("Getting large container", e);
            dbStore.transaction().setException(true);
            return null;
        } finally {
            dbStore.transaction().close();
        }
    }
}
