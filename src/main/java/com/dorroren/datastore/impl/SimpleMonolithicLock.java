/*
 * Implements a lock whose held state is the existence of a named file in a directory: acquiring
 * creates the file and unlocking deletes it. The read and write views return the same Lock, so
 * readers also exclude each other. Waiting callers poll once a second and are woken early when
 * unlock runs on the same lock object.
 */
package com.dorroren.datastore.impl;

import com.dorroren.utils.ErrorHandle;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * An implementation of the Lock using a file; read and write lock are the
 * same lock.
 */
public class SimpleMonolithicLock implements ReadWriteLock {

	final Lock ourSingleLock;

	public SimpleMonolithicLock(File lockdirectory, String lockName) {
		ourSingleLock = new SimpleMonolithicLockRef(lockdirectory, lockName);
	}

	public Lock readLock() {
		return ourSingleLock;
	}

	public Lock writeLock() {
		return ourSingleLock;
	}

	public static class SimpleMonolithicLockRef implements Lock {
		private final File lockDirectory;
		private final String lockName;

		public SimpleMonolithicLockRef(File lockdirectory, String lockname) {
			lockDirectory = lockdirectory;
			lockName = lockname;
		}

		private final Object lock = new Object();

		@Override
		public void lock() {
			// Retries until the file is created; an interrupt during the wait is remembered, and
			// the interrupt status is restored once the lock is held.
			synchronized (lock) {
				boolean interrupted = false;
				while (true) {
					if (tryLock()) {
						if (interrupted)
							Thread.currentThread().interrupt();
						break;
					}
					try {
						lock.wait(1000);
					} catch (InterruptedException e) {
						interrupted = true;
					}
				}
			}
		}

		@Override
		public void lockInterruptibly() throws InterruptedException {
			synchronized (lock) {
				while (!tryLock()) {
					lock.wait(1000);
				}
			}
		}

		@Override
		public Condition newCondition() {
			return null;
		}

		@Override
		public boolean tryLock() {
			// createNewFile creates the file only if it is absent, as one atomic step, so only one
			// competing caller succeeds. An existing file, or a reported IOException, yields
			// false; a holder calling again also gets false, so the lock does not nest.
			File lockFile = new File(lockDirectory, lockName);
			try {
				return lockFile.createNewFile();
			} catch (IOException e) {
				ErrorHandle.reportError("", e);
			}
			return false;
		}

		@Override
		public boolean tryLock(long time, TimeUnit unit)
				throws InterruptedException {
			synchronized (lock) {
				long remaining = unit.toMillis(time);
				// Example: a 2500 ms limit waits 1000, 1000, then about 500 ms between attempts
				// before giving up; a zero or negative limit makes a single attempt.
				long deadline = System.currentTimeMillis() + remaining;
				while (!tryLock()) {
					if (remaining <= 0)
						return false;
					lock.wait(Math.min(remaining, 1000));
					remaining = deadline - System.currentTimeMillis();
				}
				return true;
			}
		}

		@Override
		public void unlock() {
			File lockFile = new File(lockDirectory, lockName);
			// Deletes the file, then wakes waiters on this object so they retry at once instead of
			// waiting out the rest of their second.
			synchronized (lock) {
				lockFile.delete();
				lock.notifyAll();
			}
		}
	}
}
