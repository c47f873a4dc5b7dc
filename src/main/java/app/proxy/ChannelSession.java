package app.proxy;

/**
 * Per-connection stamp: the server type and the time of the last read or write.
 */
public final class ChannelSession {
    public volatile long lastActiveTime;
    public final String type;

    public ChannelSession(long now, String type) {
        this.lastActiveTime = now;
        this.type = type;
    }
}
