/*
 * Caps the cache's entry map at the owner's maxSize by dropping the earliest-inserted entry after
 * a put, and records each dropped key and payload in the owner's evicted collection.
 */
package adcache;

import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class EvictingMap extends LinkedHashMap<String, CacheEntry> {
    public final AdCache owner;

    public EvictingMap(final AdCache cache) {
        this.owner = Objects.<AdCache>requireNonNull(cache);
    }

    @Override
    public final boolean removeEldestEntry(final Map.Entry<String, CacheEntry> eldest) {
        // Java monitors are reentrant, so a put made while already holding this lock does not
        // block here.
        synchronized (this.owner) {
            // Example: with maxSize 2, a third put makes size 3 > 2, so the eldest is recorded and
            // removed; at size 2 or less nothing changes.
            if (this.size() <= this.owner.maxSize) {
                return false;
            } else {
                // Remember the evicted entry before it is dropped.
                this.owner.evicted.add(new Pair<>(eldest.getKey(), eldest.getValue().payload));
                // In this branch the size already exceeds maxSize, so this returns true and
                // LinkedHashMap removes the eldest entry.
                return this.size() > this.owner.maxSize;
            }
        }
    }
}
