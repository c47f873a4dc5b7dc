package app.relay;

import app.net.PeerAddress;
import server.ProxyConfig;

/**
 * The relay UDP listener's target: the config, and the remote address once resolved for the
 * tunnel.
 */
public final class RelayContext {
    public ProxyConfig config;
    public PeerAddress peer;
}
