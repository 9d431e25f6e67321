/*
 * Checks ExpirableCache: its size limit drops the least recently used entry, and expiring marks
 * entries as expired without removing their values.
 */
package me.dialer.DialerOne.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExpirableCacheTest {

	@Test
	public void dropsLeastRecentlyUsedBeyondMaxSize() {
		ExpirableCache<String, String> cache = ExpirableCache.create(2);
		cache.put("1", "a");
		cache.put("2", "b");
		// Reading 1 makes it the most recently used, so adding 3 to the full two-entry cache
		// evicts 2 instead.
		cache.getCachedValue("1");
		cache.put("3", "c");
		assertNull(cache.getCachedValue("2"));
		assertEquals("a", cache.getCachedValue("1").getValue());
		assertEquals("c", cache.getCachedValue("3").getValue());
	}

	@Test
	public void expiredValuesStayReadableUntilPutAgain() {
		ExpirableCache<String, String> cache = ExpirableCache.create(10);
		cache.put("1", "a");
		assertFalse(cache.getCachedValue("1").isExpired());
		// expireAll marks entries as expired but keeps their values; a new put for the key gives a
		// fresh, unexpired entry.
		cache.expireAll();
		assertTrue(cache.getCachedValue("1").isExpired());
		assertEquals("a", cache.getCachedValue("1").getValue());
		assertEquals("a", cache.getPossiblyExpired("1"));
		cache.put("1", "b");
		assertFalse(cache.getCachedValue("1").isExpired());
	}
}
