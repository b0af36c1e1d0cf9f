/*
 * Keeps String-keyed objects in a ConcurrentHashMap, each wrapped in a CacheObject that records
 * when it was last put or got, and drops stale ones from a background daemon thread. get refreshes
 * that record, and put and putIfAbsent build a fresh wrapper; containsKey, contains and size leave
 * it alone. The monitor thread sleeps monitorInterval ms, then expireEntries compares each record
 * with now minus timeToLive and either removes the entry or, when the listener declines, restamps
 * it. Map calls and the monitor run at the same time; startMonitor and haltMonitor are
 * synchronized on the cache, so the monitor field holds at most one thread.
 */
package com.dorroren.cache;

import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache whose entries expire when they have not been put or got for timeToLive ms. A monitor thread checks every
 * monitorInterval ms; an ExpireObjectListener may keep an entry.
 */
public class TimedCache implements CacheInterface {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(TimedCache.class);

	/** A cached object and the time it was last used. */
	public static class CacheObject {
		private final String key;
		private final Object object;
		/**
		 * Volatile because get on caller threads and expireEntries on the monitor thread both read
		 * and write it without a lock.
		 */
		private volatile long lastAccess = System.currentTimeMillis();

		CacheObject(String key, Object object) {
			this.key = key;
			this.object = object;
		}

		public Object getObject() {
			return object;
		}
	}

	private final ConcurrentHashMap<String, CacheObject> map;
	private final long timeToLive;
	private final long monitorInterval;
	private final ExpireObjectListener listener;
	private volatile boolean expirationDisabled = false;
	/**
	 * Guarded by the cache's own lock through startMonitor and haltMonitor; null means no monitor
	 * was started or it was halted.
	 */
	private Thread monitor;

	public TimedCache(int initialCapacity, long timeToLive, long monitorInterval, boolean startMonitor) {
		this(initialCapacity, timeToLive, monitorInterval, startMonitor, null);
	}

	public TimedCache(int initialCapacity, long timeToLive, long monitorInterval, boolean startMonitor,
			ExpireObjectListener listener) {
		this.map = new ConcurrentHashMap<String, CacheObject>(initialCapacity);
		this.timeToLive = timeToLive;
		this.monitorInterval = monitorInterval;
		this.listener = listener;
		if (startMonitor) {
			startMonitor();
		}
	}

	public void clear() {
		map.clear();
	}

	public boolean contains(Object value) {
		for (CacheObject co : map.values()) {
			// Null-aware equality, so contains(null) matches an entry holding null; the scan is
			// linear in the number of entries.
			if (co.object == null ? value == null : co.object.equals(value)) {
				return true;
			}
		}
		return false;
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		CacheObject co = map.get(key);
		if (co == null) {
			return null;
		}
		// Only a hit refreshes the stamp; a miss adds nothing to the map.
		co.lastAccess = System.currentTimeMillis();
		return (T) co.object;
	}

	public Object put(String key, Object o) {
		// A new wrapper each time, so putting a key again resets its age to now.
		return unwrap(map.put(key, new CacheObject(key, o)));
	}

	public Object putIfAbsent(String key, Object o) {
		// When the key is already held, the new wrapper is dropped and the held entry's stamp is
		// not refreshed.
		return unwrap(map.putIfAbsent(key, new CacheObject(key, o)));
	}

	public Object remove(String key) {
		return unwrap(map.remove(key));
	}

	public int size() {
		return map.size();
	}

	private static Object unwrap(CacheObject co) {
		return co == null ? null : co.object;
	}

	public synchronized void startMonitor() {
		// Further calls while a monitor exists do nothing, so the constructor's start and a later
		// call cannot start two threads.
		if (monitor != null) {
			return;
		}
		monitor = new Thread("TimedCache-monitor") {
			@Override
			public void run() {
				while (!isInterrupted()) {
					try {
						Thread.sleep(monitorInterval);
					} catch (InterruptedException e) {
						// An interrupt during sleep ends the thread, which is how haltMonitor
						// stops it; an interrupt that lands during expireEntries is caught by the
						// loop test instead.
						return;
					}
					expireEntries();
				}
			}
		};
		// Daemon, so a monitor that is never halted does not keep the JVM running.
		monitor.setDaemon(true);
		monitor.start();
	}

	public synchronized void haltMonitor() {
		if (monitor != null) {
			monitor.interrupt();
			// Cleared at once, so a following startMonitor creates a new thread even while the old
			// one finishes its pass.
			monitor = null;
		}
	}

	public void setExpirationDisabled(boolean expirationDisabled) {
		this.expirationDisabled = expirationDisabled;
	}

	/** Removes the entries unused for timeToLive ms, unless the listener keeps them. */
	private void expireEntries() {
		if (expirationDisabled) {
			return;
		}
		// Example: timeToLive 60000 and now 100000 give oldest 40000; an entry last used at 39999
		// is a candidate, and one used at 40000 is kept.
		long oldest = System.currentTimeMillis() - timeToLive;
		for (Map.Entry<String, CacheObject> e : map.entrySet()) {
			CacheObject co = e.getValue();
			if (co.lastAccess >= oldest) {
				continue;
			}
			boolean expire = true;
			try {
				// With no listener every stale entry goes; a listener that throws leaves expire
				// true, so that entry is removed anyway.
				expire = listener == null || listener.expire(co);
			} catch (RuntimeException ex) {
				log.error("Expire listener failed for " + co.key, ex);
			}
			if (expire) {
				// The two-argument remove deletes only if the key still maps to this same wrapper,
				// so an entry put again by another thread during the pass survives.
				map.remove(e.getKey(), co);
			} else {
				// A kept entry gets a whole new timeToLive before it is checked again.
				co.lastAccess = System.currentTimeMillis();
			}
		}
	}
}
