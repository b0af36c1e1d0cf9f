package com.dorroren.cache;

/**
 * Told when a TimedCache entry has timed out.
 */
public interface ExpireObjectListener {

	/** @return true to let the entry go, false to keep it for another time-to-live */
	boolean expire(TimedCache.CacheObject cacheObject);
}
