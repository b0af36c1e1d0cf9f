/*
 * Serializable holder for the indexing setup. Engine configs live in one map keyed by engine type
 * and are looked up on demand. Only the type accessors are synchronized, so the other fields carry
 * no cross-thread visibility guarantee.
 */
package com.dorroren.model.indexing;

import com.dorroren.cfg.model.enumerator.IndexingEngineTypeEnum;
import com.dorroren.shared.indexing.BasicConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class IndexingConfigImpl implements IndexingConfig, Serializable {

	private static final long serialVersionUID = 1416419631110824343L;

	/**
	 * Static and non-final, so it is not serialized and governs every instance. While it is false,
	 * nullengine is left out of getAvailableIndexingEngines.
	 */
	private static boolean ENABLE_NULLENGINE = false;

	private String version;
	private boolean twoManagers;
	private boolean runningBackgroundIndexer;

	private Map<IndexingEngineTypeEnum, BasicConfig> indexingBasicConfigMap;

	private IndexingEngineTypeEnum type;

	/**
	 * Defaults to 0 until set. Nothing here checks it against an actual document count.
	 */
	private long maximumDocumentsInIndex;

	@Override
	public synchronized void setType(final IndexingEngineTypeEnum itype) {
		this.type = itype;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public boolean isTwoManagers() {
		return twoManagers;
	}

	@Override
	public void setTwoManagers(boolean twoManagers) {
		this.twoManagers = twoManagers;
	}

	@Override
	public synchronized IndexingEngineTypeEnum getType() {
		return type;
	}

	public static List<IndexingEngineTypeEnum> getAvailableIndexingEngines() {
		// Arrays.asList is fixed-size and its remove throws UnsupportedOperationException. The
		// values are therefore copied into an ArrayList before nullengine is removed.
		List<IndexingEngineTypeEnum> l = Arrays.asList(IndexingEngineTypeEnum
				.values());
		List<IndexingEngineTypeEnum> n = new ArrayList<IndexingEngineTypeEnum>(
				l);
		if (!ENABLE_NULLENGINE) {
			n.remove(IndexingEngineTypeEnum.nullengine);
		}
		return n;
	}

	@Override
	public boolean hasRunningBackgroundIndexer() {
		return runningBackgroundIndexer;
	}

	@Override
	public void setRunningBackgroundIndexer(boolean runningBackgroundIndexer) {
		this.runningBackgroundIndexer = runningBackgroundIndexer;
	}

	@Override
	public BasicConfig getBasicConfig(
			IndexingEngineTypeEnum indexingEngine, boolean refresh) {
		// Ignores refresh and reads the map directly. An engine with no entry gives null, and a
		// map that was never set raises NullPointerException.
		return indexingBasicConfigMap.get(indexingEngine);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append("IndexingType:");
		sb.append(this.getType());
		sb.append(",");
		sb.append("IsTwoManagers:");
		sb.append(this.isTwoManagers());
		sb.append(",");
		sb.append("AvailableEngineConfigs:");
		// Prints the map through its own toString, so the output depends on how BasicConfig
		// renders itself.
		sb.append(this.getIndexingBasicConfigMap() != null ? this
				.getIndexingBasicConfigMap() : "null");
		sb.append("]");
		return sb.toString();
	}

	public Map<IndexingEngineTypeEnum, BasicConfig> getIndexingBasicConfigMap() {
		return indexingBasicConfigMap;
	}

	public void setIndexingBasicConfigMap(
			Map<IndexingEngineTypeEnum, BasicConfig> indexingBasicConfigMap) {
		this.indexingBasicConfigMap = indexingBasicConfigMap;
	}

	public long getMaximumDocumentsInIndex() {
		return maximumDocumentsInIndex;
	}

	public void setMaximumDocumentsInIndex(long maximumDocumentsInIndex) {
		this.maximumDocumentsInIndex = maximumDocumentsInIndex;
	}
}
