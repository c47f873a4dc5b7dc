package app.proxy.service;

import cn.lanvinia.proxyevery.core.CoreContentProvider;

/**
 * Immutable pairing of a CoreContentProvider with a port number.
 */
public final class ProviderPort {
    public final int port;
    public final CoreContentProvider provider;

    public ProviderPort(CoreContentProvider provider, int port) {
        this.port = port;
        this.provider = provider;
    }
}
