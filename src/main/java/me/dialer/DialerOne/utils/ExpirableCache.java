/*
 * Wraps an LruCache whose values carry the generation that was current when they were put. One
 * AtomicInteger generation counter is shared by the cache and all its entries. expireAll only
 * increments that counter, so it takes constant time however many entries there are. Each entry
 * compares its stored generation with the live counter whenever isExpired is asked. Access from
 * several threads relies on LruCache's own locking and on the atomic counter.
 */
package me.dialer.DialerOne.utils;

import android.support.v4.util.LruCache;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A cache holding at most a fixed number of entries, dropping the least recently used first.
 * expireAll marks every entry present at that time expired without removing it: the old value
 * can still be read, and a later put for the key stores a fresh one. The cache is safe to use
 * from several threads.
 */
public final class ExpirableCache<K, V> {

	/** A value read from the cache, together with whether it has expired since it was put. */
	public interface CachedValue<V> {
		V getValue();

		boolean isExpired();
	}

	/** Expired once the cache's generation has moved past the one it was stored in. */
	private static final class GenerationalCachedValue<V> implements CachedValue<V> {
		private final V mValue;
		private final int mGeneration;
		private final AtomicInteger mCacheGeneration;

		GenerationalCachedValue(V value, AtomicInteger cacheGeneration) {
			mValue = value;
			mCacheGeneration = cacheGeneration;
			// The generation is read once, here. An entry stored at 3 stays fresh until expireAll
			// moves the counter to 4, and a put after that stores 4 again.
			mGeneration = cacheGeneration.get();
		}

		@Override
		public V getValue() {
			return mValue;
		}

		@Override
		public boolean isExpired() {
			return mGeneration != mCacheGeneration.get();
		}
	}

	private final LruCache<K, CachedValue<V>> mCache;
	private final AtomicInteger mGeneration = new AtomicInteger(0);

	private ExpirableCache(LruCache<K, CachedValue<V>> cache) {
		mCache = cache;
	}

	/**
	 * maxSize counts entries, because LruCache's default sizeOf is 1 per entry.
	 */
	public static <K, V> ExpirableCache<K, V> create(int maxSize) {
		return new ExpirableCache<K, V>(new LruCache<K, CachedValue<V>>(maxSize));
	}

	/** Returns null when the key is not cached; the value may be expired. */
	public CachedValue<V> getCachedValue(K key) {
		return mCache.get(key);
	}

	/** Returns the value whether expired or not, or null when the key is not cached. */
	public V getPossiblyExpired(K key) {
		CachedValue<V> cachedValue = mCache.get(key);
		return cachedValue == null ? null : cachedValue.getValue();
	}

	public void put(K key, V value) {
		mCache.put(key, new GenerationalCachedValue<V>(value, mGeneration));
	}

	/** Marks every entry now in the cache expired; their values stay readable. */
	public void expireAll() {
		mGeneration.incrementAndGet();
	}
}
