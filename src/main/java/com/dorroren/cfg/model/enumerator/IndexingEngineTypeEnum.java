package com.dorroren.cfg.model.enumerator;

/**
 * The indexing engines a server can use.
 */
public enum IndexingEngineTypeEnum {
	/**
	 * Names are lowercase, so Enum.valueOf matches only exactly lowercase text.
	 */
	exalead,
	lucene,
	nullengine,
	solrcloud;
}
