/*
 * Hands out one reference-counted read/write lock per file name from a process-wide singleton.
 * Callers pair each getFileLock with one releaseFilelock. The count starts at 1 when a lock is
 * created, rises on each later get and falls on each release, and the map entry is dropped when
 * the count reaches zero so idle names do not accumulate.
 */
package com.dorroren.datastore.factory;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DataStoreLockFactory {

	private final ConcurrentMap<String, ReadWriteLock> fileLocks = new ConcurrentHashMap<String, ReadWriteLock>();

	/**
	 * Synchronized together with releaseFilelock so a count cannot be raised on an entry another
	 * thread is just removing. A fresh lock is built on each call but kept only if no entry
	 * exists. Example: the first get of "a" stores a new lock with count 1; a second get finds it
	 * and raises the count to 2.
	 */
	public synchronized ReadWriteLock getFileLock(String fileName) {
		ReadWriteLock protoType = getEmptyLock();
		ReadWriteLock lock = fileLocks.putIfAbsent(fileName, protoType);
		if (lock != null)
			((InMemoryLock) lock).increment();

		return lock == null ? protoType : lock;
	}

	private ReadWriteLock getEmptyLock() {
		return new InMemoryLock();
	}


	/**
	 * Removes the entry, then puts it back only if holders remain: with count 2, one release
	 * leaves 1 and re-inserts it; the next leaves 0 and the name is gone. Releasing an unknown
	 * name does nothing.
	 */
	public synchronized void releaseFilelock(String filename) {
		InMemoryLock lock = (InMemoryLock) fileLocks.remove(filename);
		if (lock != null) {
			int count = lock.decrement();
			if (count > 0)
				fileLocks.put(filename, lock);
		}
	}

	/**
	 * Lists every name that still has holders; holders counts getFileLock calls not yet released,
	 * not whether the lock is currently acquired.
	 */
	public synchronized void checkLockStatus(Writer out) throws IOException {
		out.write("The following items are currently checked out. This does NOT tell you if the items");
		out.write("Are actually in a locked state.");
		out.write("\r\n");
		Set<Map.Entry<String, ReadWriteLock>> set = fileLocks.entrySet();
		for (Map.Entry<String, ReadWriteLock> entry : set) {
			out.write(entry.getKey() + " === " + entry.getValue());
			if (entry.getValue() instanceof InMemoryLock)
				out.write(" -- holders=" + ((InMemoryLock) entry.getValue()).getCount());
			out.write("\r\n");

		}

	}
	
	// Singleton
	private static final DataStoreLockFactory instance = new DataStoreLockFactory();
	
	public static DataStoreLockFactory getInstance() {
		return instance;
	}

	/**
	 * Wraps a ReentrantReadWriteLock and adds the holder count that the factory reads and changes.
	 */
	public static class InMemoryLock implements ReadWriteLock {

		private final ReadWriteLock lock;
		private final AtomicInteger count;

		public InMemoryLock() {
			this.lock = new ReentrantReadWriteLock();
			count = new AtomicInteger(1);
		}

		public int getCount() {
			return count.get();
		}

		public int increment() {
			return count.incrementAndGet();
		}

		public int decrement() {
			return count.decrementAndGet();
		}

		public Lock readLock() {
			Lock myLock = lock.readLock();
			return myLock;
		}

		public Lock writeLock() {
			return lock.writeLock();
		}

	}
}
