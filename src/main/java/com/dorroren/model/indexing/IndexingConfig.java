/*
 * Contract for the indexing setup: the active engine type and version, flags for two managers and
 * a background indexer, the per-engine BasicConfig map, and a document cap.
 */
package com.dorroren.model.indexing;

import com.dorroren.cfg.model.enumerator.IndexingEngineTypeEnum;
import com.dorroren.shared.indexing.BasicConfig;

import java.util.Map;

public interface IndexingConfig {

	String getVersion();

	void setVersion(String version);

	boolean isTwoManagers();

	void setTwoManagers(boolean twoManagers);

	IndexingEngineTypeEnum getType();

	void setType(IndexingEngineTypeEnum itype);

	boolean hasRunningBackgroundIndexer();

	void setRunningBackgroundIndexer(boolean runningBackgroundIndexer);

	/**
	 * The refresh flag is passed to implementations, which decide whether to use it.
	 */
	BasicConfig getBasicConfig(IndexingEngineTypeEnum indexingEngine,
			boolean refresh);

	void setIndexingBasicConfigMap(
			Map<IndexingEngineTypeEnum, BasicConfig> indexingBasicConfigMap);

	Map<IndexingEngineTypeEnum, BasicConfig> getIndexingBasicConfigMap();

	long getMaximumDocumentsInIndex();

	void setMaximumDocumentsInIndex(long maximumDocumentsInIndex);
}
