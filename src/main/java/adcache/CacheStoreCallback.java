/*
 * Stores each response's payload in a shared cache under a fixed key and then saves and publishes
 * the cache, all while holding the cache's lock so the steps happen as one unit.
 */
package adcache;

import com.google.android.gms.internal.ads.On;
import com.google.android.gms.internal.ads.xl;

import java.util.HashSet;

public final class CacheStoreCallback implements xl {
    public final On adLoader;
    public final AdCache cache;
    public final String key;

    public CacheStoreCallback(final On adLoader, final AdCache cache, final String key) {
        this.adLoader = adLoader;
        this.cache = cache;
        this.key = key;
    }

    /**
     * The message argument is ignored; only a() changes the cache.
     */
    @Override
    public final void F(String message) {
    }

    // Stores the received response in the cache under this callback's key.
    @Override
    public final void a(final AdResponse response) {
        if (response == null) {
            return;
        }
        AdCache cache = this.cache;
        String key = this.key;
        On adLoader = this.adLoader;
        String payload = response.payload;
        // Holding the cache's monitor makes put, save and publish atomic for other code locking
        // the same object; EvictingMap's eviction check re-enters this lock during the put.
        synchronized (cache) {
            long now = System.currentTimeMillis();
            // The entry is stamped with the current time and an empty set; an existing entry under
            // the same key is replaced.
            CacheEntry entry = new CacheEntry(now, payload, new HashSet<>());
            cache.entries.put(key, entry);
            cache.save();
            cache.publish(adLoader);
        }
    }
}
