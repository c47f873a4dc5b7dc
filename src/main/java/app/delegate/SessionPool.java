package app.delegate;

/**
 * The UDP sessions through the plugin, by the callers' session key.
 */
public final class SessionPool {
    public static final SessionPool instance = new SessionPool();
    public final BoundedCache cache = new BoundedCache(100, 0);

    public final UdpRelay find(int key) {
        return (UdpRelay) cache.get(key);
    }
}
