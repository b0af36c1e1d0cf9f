/*
 * Maps a storage type name to a new StorageEngine, and most engines get a fresh
 * RetainDBStorageEngine as their database layer. Every call builds new instances, and an
 * unrecognised or null name yields the hybrid engine.
 */
package com.dorroren.engine;

import com.dorroren.cache.TimedCache;
import com.dorroren.datastore.client.SingleProcessStorageEngine;
import com.dorroren.engine.amazons3.As3DBEngine;
import com.dorroren.engine.azure.AzureEngine;
import com.dorroren.engine.caringo.CaringoDBEngine;
import com.dorroren.engine.centera.RetainDBCenteraEngine;
import com.dorroren.engine.hcap.HcapDBEngine;
import com.dorroren.engine.livelink.LivelinkEngine;
import com.dorroren.cfg.engine.netapp.NetAppStorageEngine;
import com.dorroren.engine.standard.RetainDBHybridEngine;
import com.dorroren.engine.test.NullEngine;
import com.dorroren.engine.test.SimpleFileEngine;

public class StorageEngineFactory {

	public static StorageEngine getEngine(String engineType) {
		// When bit 0x10 of DEV_MODE is set, the requested type is ignored, so a DEV_MODE of 0x11
		// returns a NullEngine for every name.
		if ((EngineGlobals.DEV_MODE & 0x10) != 0) {
			return new NullEngine();
		}
		// Names are compared case-sensitively with the constant first, so a null engineType
		// matches none of them; the livelink and null engines get no database layer.
		if("livelink".equals(engineType)) return new LivelinkEngine();
		if("centera".equals(engineType)) return new RetainDBCenteraEngine(getDBStorageEngine());

		if("azure".equals(engineType)) return new AzureEngine(getDBStorageEngine());
		if("hitachi".equals(engineType)) return new HcapDBEngine(getDBStorageEngine());
		if("amazon".equals(engineType)) return new As3DBEngine(getDBStorageEngine());
		if("null".equals(engineType)) return new NullEngine();
		if("file".equals(engineType)) return new SimpleFileEngine(getDBStorageEngine());
		if("caringo".equals(engineType)) return new CaringoDBEngine(getDBStorageEngine());
		if("datastore_process".equals(engineType)) return new SingleProcessStorageEngine(getDBStorageEngine());
		if("netapp".equals(engineType)) return new NetAppStorageEngine(getDBStorageEngine());

		return new RetainDBHybridEngine(getDBStorageEngine()); // Default
	}
	/**
	 * Returns the DB layer for backing storage.
	 */
	public static DBStorageEngine getDBStorageEngine () {
		return new RetainDBStorageEngine();
	}
	
	public static final TimedCache deletionSafetyCache = new TimedCache(100, 300000L, 60000L, true);
	
}
