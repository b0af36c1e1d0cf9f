package com.dorroren.caching;

import com.dorroren.utils.StringUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Process-wide named locks. A URI is held while URIMap has an entry for it, whose value is the
 * time taken in milliseconds as a decimal string. A thread that already holds a URI fails to
 * reserve it again.
 */
public class URILock {
	
	/** Time in milliseconds between tries for reserveURIWithRetry */
	private static final long TIME_SLICE = 125l;

	/** Map of reserved URIs to the time (in milliseconds) the lock was taken */
	private static final ConcurrentMap<String, String> URIMap = new ConcurrentHashMap<String, String>();

	/**
	 * Records a URI as being used, returns false if URI is already being used. 
	 * @param URI
	 * @return returns true if URI reservation is successful, otherwise false.
	 */
	public static boolean reserveURI(String URI)
	{
		return reserveURI( URI, false, 0l);
	}
	
	/**
	 * Records a URI as being used, returns false if URI is already being used. 
	 * @param URI
	 * @param destroyStaleLocks true if any stale locks should be removed 
	 * @param stalelockTimeout length of time (in milliseconds) any lock needs to exist to be classed as stale
	 * @return true if lock obtained, otherwise false.
	 */
	public static boolean reserveURI(String URI, boolean destroyStaleLocks, long stalelockTimeout)
	{
		long now = System.currentTimeMillis();
		// putIfAbsent checks and reserves in one atomic step, so only one caller wins a free URI.
		Object existing = URIMap.putIfAbsent(URI, now + "");
		if ( existing == null ) {
			return true;
		}
		else if ( destroyStaleLocks ) {
			// The existing lock is taken over only if lockCheck finds it stale.
			return lockCheck( (String)existing, URI, stalelockTimeout );
		}
		return false;
	}
	
	/**
	 * 	Records a URI as being used, rertries until a given timeout has expired or
	 * 	the lock is obtained
	 * @param URI
	 * @param timeout the amount of time in milliseconds to keep trying to get the lock
	 * @return returns true if the lock was obtained, otherwise false
	 * @throws InterruptedException
	 */
	public static boolean reserveURIWithRetry(String URI, long timeout) throws InterruptedException
	{
		return reserveURIWithRetry(URI, timeout, false, 0l);
	}

	/**
	 * Records a URI as being used, rertries until a given timeout has expired or
	 * the lock is obtained
	 * @param URI
	 * @param timeout the amount of time in milliseconds to keep trying to get the lock
	 * @param destroyStaleLocks true if any stale locks should be removed 
	 * @param stalelockTimeout length of time (in milliseconds) any lock needs to exist to be classed as stale
	 * @return returns true if the lock was obtained, otherwise false
	 * @throws InterruptedException
	 */
	public static boolean reserveURIWithRetry(String URI, long timeout, boolean destroyStaleLocks, long stalelockTimeout) throws InterruptedException
	{
		long start, end, duration;
		// A negative timeout gives up without trying. A timeout of 0 still tries twice, with the
		// second try after one 125 ms sleep.
		if ( timeout < 0 )
			return false;
		
		boolean result = reserveURI( URI, destroyStaleLocks, stalelockTimeout );
		
		start = System.currentTimeMillis();
		end = start;
		
		// calculate duration
		duration = end - start;
		
		// loop until tick count + timeout
		while (( ! result ) && (duration <= timeout)) {
			// Sleep for a while
			Thread.sleep(TIME_SLICE);
	
			// Reserver the URI
			result = reserveURI( URI, destroyStaleLocks, stalelockTimeout );
	
			// re-calculate duration
			end = System.currentTimeMillis();
			// Math.abs counts a clock stepping backwards as elapsed time. The check runs before
			// each sleep, so the total wait can overrun the timeout by up to one TIME_SLICE.
			duration = Math.abs( end - start );
		}
		
		return result;
	}
	
	/**
	 * Determines if the lock is considered stale and replaces it with the current date/time
	 * @param lockValue
	 * @param uri
	 * @param lockLifetime
	 * @return true if the lock is stale and it has been replaced
	 */
	private static boolean lockCheck( String lockValue, String uri, long lockLifetime  )
	{
		long lockTime = StringUtils.stringToLong( lockValue, 0l );
		long now = System.currentTimeMillis();
		// A lifetime of 0 or less disables takeover. replace succeeds only if the value is still
		// the one read, so when two threads see the same stale lock, only one gets it. With a
		// lifetime of 130000, a lock taken at time t is stale from t+130001.
		if ( ( lockLifetime > 0 ) && ( now - lockTime ) > lockLifetime )
			return URIMap.replace( uri, lockValue, now + "" );
		else
			return false;
	}
	
	/**
	 * Remove uri from list of URIs.
	 * @param URI
	 */
	public static boolean releaseURI(String URI)
	{
		// Removes the entry whoever reserved it, and returns false if nothing was held.
		return ( URIMap.remove(URI) != null );
	}

	/** Clear the map of URIs */
	public static void destroyURIMap()
	{
		URIMap.clear();
	}
}
