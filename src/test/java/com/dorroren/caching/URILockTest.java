/*
 * Checks that a URI lock is exclusive until released, that release answers false when nothing is
 * held, and that a held lock is taken over only once older than the given age.
 */
package com.dorroren.caching;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The blob lock ArchiveFile takes around each write. */
public class URILockTest {

	@After
	public void clear() {
		URILock.destroyURIMap();
	}

	@Test
	public void aLockIsHeldUntilReleased() throws Exception {
		assertTrue(URILock.reserveURI("blob/a"));
		assertFalse(URILock.reserveURI("blob/a"));
		assertFalse(URILock.reserveURIWithRetry("blob/a", 200));
		assertTrue(URILock.releaseURI("blob/a"));
		assertFalse(URILock.releaseURI("blob/a"));
		assertTrue(URILock.reserveURI("blob/a"));
	}

	@Test
	public void onlyAStaleLockIsTakenOver() throws Exception {
		assertTrue(URILock.reserveURI("blob/b"));
		assertFalse(URILock.reserveURI("blob/b", true, 60000));
		// After 30 ms the 10 ms limit is passed, while the 60000 ms one was not.
		Thread.sleep(30);
		assertTrue(URILock.reserveURI("blob/b", true, 10));
	}
}
