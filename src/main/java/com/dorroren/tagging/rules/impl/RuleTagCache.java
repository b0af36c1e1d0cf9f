/*
 * Process-wide singleton map from natural key to TagDef, backed by an LRUMap constructed with 100;
 * get and put are synchronized on the instance, so calls never overlap.
 */
package com.dorroren.tagging.rules.impl;

import com.dorroren.dao.social.TagDef;
import com.dorroren.map.LRUMap;

/**
 * LRUMap cache of rule based tag definitions, keyed by natural key.
 * 
 */
public class RuleTagCache
{
	private final LRUMap<String, TagDef> cache = new LRUMap<String, TagDef>(100);

	private static final RuleTagCache INSTANCE = new RuleTagCache();

	private RuleTagCache()
	{
	}

	public static RuleTagCache getInstance()
	{
		return INSTANCE;
	}

	public synchronized TagDef get(String naturalKey)
	{
		return cache.get(naturalKey);
	}

	public synchronized void put(String naturalKey, TagDef value)
	{
		cache.put(naturalKey, value);
	}
}
