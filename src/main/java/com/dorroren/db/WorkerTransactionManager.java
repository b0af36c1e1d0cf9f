/*
 * Tracks the documents gathered under one worker transaction and keeps every open transaction in a
 * static cache keyed by string. At class load the cache kind comes from cache.expire in
 * config/misc: "0" picks a map that never expires entries, and any other value picks a timed cache
 * whose expiry listener only logs the departing transaction. While locked, a manager refuses adds
 * and removes, but clearing still works. Equality and hashing use only the transaction ID.
 */
package com.dorroren.db;

import com.dorroren.cache.CacheInterface;
import com.dorroren.cache.ExpireObjectListener;
import com.dorroren.cache.TimedCache;
import com.dorroren.engine.EngineGlobals;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class WorkerTransactionManager {
	public static enum State {
		unknown, start, start_and_close, continuation, close_commit, close_rollback
	}

	/**
	 * This is a non expiring version of the cache using a concurrenthashmap.  If
	 * cache.expire=0 is set in config/misc this will be used, everything mostly is the same
	 * but the monitor and expiration methods do nothing
	 */
	public static class NonExpiringCache implements CacheInterface {

		/**
		 * ConcurrentHashMap rejects null keys and values, so put, get or remove with null throws
		 * here.
		 */
		private final ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();

		@Override
		public void clear() {
			map.clear();
		}

		@Override
		public boolean contains(Object value) {
			// ConcurrentHashMap.contains tests values, not keys; containsKey below covers keys.
			return map.contains(value);
		}

		@Override
		public int size() {
			return map.size();
		}

		/**
		 * No monitor thread exists, so halting, starting and the expiration switch do nothing.
		 */
		@Override
		public void haltMonitor() {
		}

		@Override
		public void setExpirationDisabled(boolean expirationDisabled) {
		}

		@Override
		public String toString() {
			return map.toString();
		}

		@Override
		public boolean containsKey(String key) {
			return map.containsKey(key);
		}

		@Override
		public Object get(String key) {
			return map.get(key);
		}

		@Override
		public Object put(String key, Object o) {
			return map.put(key, o);
		}

		@Override
		public Object putIfAbsent(String key, Object o) {
			return map.putIfAbsent(key, o);
		}

		@Override
		public Object remove(String key) {
			return map.remove(key);
		}

		@Override
		public void startMonitor() {
		}

	}

	private static final MNLogger log = MNLoggerImpl
			.getMNLogger(WorkerTransactionManager.class);
	private final Vector<ASDoc> asDocList = new Vector<ASDoc>();

	public static CacheInterface transactions;

	private volatile boolean locked = false;

	private final String transactionID;

	static {

		// Only the exact string "0" selects the non-expiring map; the default "1" selects the
		// timed cache.
		String expire = EngineGlobals.safeReturnString("config/misc", "cache.expire",	"1");
		if (expire.equals("0")) {
			transactions = new NonExpiringCache();
		} else {
			// The timeout passed below is minutes times 60,000 ms, so 30 minutes gives 1,800,000
			// ms.
			ExpireObjectListener e = new ExpireObjectListener() {
				public boolean expire(TimedCache.CacheObject cacheObject) {
					log.fatal("A transaction is about to expire");
					WorkerTransactionManager tm = (WorkerTransactionManager) cacheObject
							.getObject();
					if (tm != null) {
						log.fatal("Transaction: " + tm);
					}
					return true;
				}
			};

			// timeout is configured in minutes
			transactions = new TimedCache(32, 60 * 1000L * EngineGlobals.TRANSACTION_TIMEOUT, 5 * 60 * 1000L, true, e);
		}
	}

	public WorkerTransactionManager(String transactionID) {
		// Rejecting null means the null branches in hashCode and equals never run for instances
		// built here.
		if (transactionID == null) {
			throw new IllegalArgumentException(
					"Transaction IDs cannot be null!");
		}
		this.transactionID = transactionID;
	}

	public List<ASDoc> getAsDocList() {
		// Read-only view backed by the live vector, so callers see later changes but cannot bypass
		// the lock.
		return Collections.unmodifiableList(asDocList);
	}

	public ASDoc getASDocListElement(int i) {
		return asDocList.get(i);
	}

	public boolean addASDocListElement(ASDoc d) {
		// locked is volatile, so a lock set on another thread is seen by the next call.
		if (!locked) {
			asDocList.add(d);
			return true;
		}
		return false;
	}

	public ASDoc removeASDocListElement(int i) {
		if (!locked) {
			// Returns the removed document, or null while locked; an index outside 0..size-1
			// throws.
			return asDocList.remove(i);
		}
		return null;
	}

	public int getASDocListElementSize() {
		return asDocList.size();
	}

	/**
	 * Ignores the lock, unlike add and remove.
	 */
	public void clearASDocList() {
		asDocList.clear();
	}

	public String getTransactionID() {
		return transactionID;
	}

	@Override
	public String toString() {
		String s = "";
		// Vector.toString iterates the list, so a concurrent change can throw; the result is then
		// an empty string.
		try {
			s = "TransactionID=" + transactionID + ", ASDocList=\r\n"
					+ asDocList.toString();
		} catch (ConcurrentModificationException e) {
			log.error(e);
		}

		return s;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With a non-null ID this is 31 + transactionID.hashCode().
		result = prime * result
				+ ((transactionID == null) ? 0 : transactionID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WorkerTransactionManager other = (WorkerTransactionManager) obj;
		if (transactionID == null) {
			if (other.transactionID != null)
				return false;
		} else if (!transactionID.equals(other.transactionID))
			return false;
		return true;
	}

}
