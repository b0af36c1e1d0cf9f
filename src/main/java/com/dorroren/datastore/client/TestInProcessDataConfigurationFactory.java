/*
 * Lazily builds one shared in-process datastore configuration from a Hibernate SessionFactory and
 * an archive path, then hands the same object to every later caller. rebuild wraps a
 * BaseDataStoreConfiguration, starts the compression and reaper task managers, and attaches the
 * large and small blob stores. It then looks up or creates the large-blob container inside a
 * datastore transaction. Each worker or store becomes a NullManager or NullBlobStore when its
 * datastore.disable flag is set. If the container lookup fails, rebuild returns null and nothing
 * is cached, so the next getInstance call builds again and reuses the managers already started.
 */
package com.dorroren.datastore.client;

import com.dorroren.datastore.blob.LargeBlobStore;
import com.dorroren.datastore.blob.NullBlobStore;
import com.dorroren.datastore.blob.SmallBlobStore;
import com.dorroren.datastore.exceptions.DBStoreException;
import com.dorroren.datastore.factory.DBStoreFactory;
import com.dorroren.datastore.interfaces.DBStore;
import com.dorroren.datastore.interfaces.DataStoreTaskManager;
import com.dorroren.datastore.model.BaseDataStoreConfiguration;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.datastore.model.DataStoreContainer;
import com.dorroren.datastore.workers.CompressionManager;
import com.dorroren.datastore.workers.NullManager;
import com.dorroren.datastore.workers.ReaperManager;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.utils.ErrorHandle;

import org.hibernate.SessionFactory;

public class TestInProcessDataConfigurationFactory {

//	Singleton because we can only have one.
	private static InProcessDataConfigurationFactory.InProcessDataConfiguration config = null;

	
	private static DataStoreTaskManager compression = null;
	private static DataStoreTaskManager reaper = null;

	/**
	 * Synchronized so that concurrent first calls build only once. The arguments matter only until
	 * a build succeeds; after that they are ignored and the cached configuration is returned.
	 */
	public static synchronized DataStoreConfiguration getInstance( SessionFactory sf, String archivePath, boolean exportXML){

//		if no instance exists....create one.

		if ( config == null){
			config = rebuild( sf,archivePath, exportXML);
		}

		return (DataStoreConfiguration)config;
	}

    /**
     * These flags are read once when the class initializes, so a setting changed later has no
     * effect on this factory.
     */
    private static final boolean NULL_COMPRESSION = EngineGlobals.getMisc( "datastore.disable.compression");
    private static final boolean NULL_REAP = EngineGlobals.getMisc( "datastore.disable.reaper");
    private static final boolean NULL_LARGE = EngineGlobals.getMisc( "datastore.disable.large");
    private static final boolean NULL_SMALL = EngineGlobals.getMisc( "datastore.disable.small");

    private static InProcessDataConfigurationFactory.InProcessDataConfiguration rebuild( SessionFactory sf, String archivePath, boolean exportXML){

		BaseDataStoreConfiguration b = new BaseDataStoreConfiguration( archivePath, sf, 65536L, exportXML);
		InProcessDataConfigurationFactory.InProcessDataConfiguration c = new InProcessDataConfigurationFactory.InProcessDataConfiguration( b);
        // The managers live in static fields and are created and started only while still null, so
        // a retry after a failed container lookup reuses the running pair instead of starting a
        // second one.
        DataStoreTaskManager comp = compression;
        if ( comp == null) {
            comp =  NULL_COMPRESSION ? new NullManager() : new CompressionManager(c);
            compression = comp;
            comp.start();
        }
        DataStoreTaskManager reap = reaper;
        if ( reap == null) {
            reap = NULL_REAP ? new NullManager() : new ReaperManager(c);
            reaper = reap;
            reap.start();
        }

        c.setLargeBlob( NULL_LARGE ? new NullBlobStore() : new LargeBlobStore(c));
		c.setSmallBlob(NULL_SMALL ? new NullBlobStore() : new SmallBlobStore(c));
		// By this point the static fields hold either the managers just started or those from an
		// earlier attempt.
		c.setReaper( reaper);
		c.setCompression( compression);

		
		DataStoreContainer container = getContainer(c);
		
		
		if ( container == null){
			
			return null;
		}
		c.setLargeBlobContainer(container);
		return c;
	}

    private static DataStoreContainer getContainer( DataStoreConfiguration my) {

		DBStore dbStore = DBStoreFactory.newInstance( my);
	
		try{

			// begin and commit bracket the get-or-create call, and close in the finally block runs
			// on both paths. On DBStoreException the error is reported, setException(true) is
			// called before close, and null is returned.
			dbStore.transaction().begin();

			DataStoreContainer container = dbStore.getOrCreateLargeBlobContainer();

			dbStore.transaction().commit();
		
			return container;
			
		} catch ( DBStoreException e){

			ErrorHandle.reportError("Getting large container", e);

			dbStore.transaction().setException(true);
			
			return null;
			
		} finally {
			dbStore.transaction().close();
		}
	}
}
