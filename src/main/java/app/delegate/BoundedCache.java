package app.delegate;

import android.util.LruCache;

import io.netty.channel.Channel;

/**
 * At most maxSize entries by int key; what leaves the cache is closed: kind 0 holds UdpRelay
 * sessions, the other kinds channels.
 */
public class BoundedCache extends LruCache<Integer, Object> {
    public final int kind;

    public BoundedCache(int maxSize, int kind) {
        super(maxSize);
        this.kind = kind;
    }

    @Override
    protected void entryRemoved(boolean evicted, Integer key, Object oldValue, Object newValue) {
        if (kind == 0) {
            ((UdpRelay) oldValue).close();
        } else {
            ((Channel) oldValue).close();
        }
    }
}
