package app.delegate;

/**
 * The UDP sessions through the plugin, by the callers' session key; one pool under the callers'
 * names.
 */
public final class SessionPool {
    public static final SessionPool instance = new SessionPool();
    public static final SessionPool pool = instance;
    public static final SessionPool socksSessions = instance;
    public static final SessionPool relaySessions = instance;
    public final BoundedCache cache = new BoundedCache(100, 0);
    public final BoundedCache map = cache;
    public final BoundedCache sessions = cache;

    public final UdpRelay find(int key) {
        return (UdpRelay) cache.get(key);
    }

    public final UdpRelay findSession(int key) {
        return find(key);
    }
}
