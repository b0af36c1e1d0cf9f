package com.dorroren.indexing;

import com.dorroren.cfg.model.enumerator.IndexingEngineTypeEnum;
import com.dorroren.shared.indexing.BasicConfig;

/**
 * Data accessor for indexing config.
 * <br/><br/>
 * Usage: the underlying config is cached.  A reload
 * of the cache can be forced by passing refresh as true to
 * getBasicConfig.
 */

public interface IndexingConfigDao {
	
	/**
	 * @param indexingEngine  the engine whose config should be built
	 * @param refresh if true refresh the config from the data source
	 * @return a subset of the information contained in the ASConfig object, or null if no config is available
	 */
	public BasicConfig getBasicConfig(IndexingEngineTypeEnum indexingEngine, boolean refresh);
	
	/**
	 * Get the version of the lucene index(es)
	 * @return possibly null
	 */
	public String getIndexingVersion();
}
