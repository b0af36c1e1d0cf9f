package com.dorroren.cache;

/**
 * A String-keyed cache whose entries may expire; the monitor is the background check that expires them.
 */
public interface CacheInterface {

	void clear();

	/** True when value is one of the cached objects. */
	boolean contains(Object value);

	boolean containsKey(String key);

	<T> T get(String key);

	/** @return the object key held before, or null */
	Object put(String key, Object o);

	/** @return the object key already held (nothing is put then), or null */
	Object putIfAbsent(String key, Object o);

	Object remove(String key);

	int size();

	/**
	 * Starts the background check that expires entries; haltMonitor stops it.
	 */
	void startMonitor();

	void haltMonitor();

	/**
	 * While this is true, no entry is expired.
	 */
	void setExpirationDisabled(boolean expirationDisabled);
}
