package event;

/**
 * Posted in the core process when a server starts or stops. newState is the server type (1 http,
 * 2 socks5, 3 shadow, 4 dns, 5 relay), oldState is 1 started or 2 stopped.
 */
public final class ServerStateEvent {
    public final int newState;
    public final int oldState;

    public ServerStateEvent(int newState, int oldState) {
        this.newState = newState;
        this.oldState = oldState;
    }
}
