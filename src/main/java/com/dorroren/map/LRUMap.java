package com.dorroren.map;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most maxSize entries; adding one more drops the least recently used. Not synchronized.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int maxSize;

	public LRUMap(int maxSize) {
		// Access order true makes get() and put() move an entry to the end, so the eldest entry is
		// the least recently used.
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Checked after each insertion, so the map shrinks back to maxSize one entry at a time.
		return size() > maxSize;
	}
}
