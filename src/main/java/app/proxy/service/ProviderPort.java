package app.proxy.service;

import cn.lanvinia.proxyevery.core.CoreContentProvider;

/**
 * Immutable pairing of a CoreContentProvider with the server type its check_restart branch checks
 * (0 http, 1 socks5, 2 shadow, anything else relay).
 */
public final class ProviderPort {
    public final int serverType;
    public final CoreContentProvider provider;

    public ProviderPort(CoreContentProvider provider, int serverType) {
        this.serverType = serverType;
        this.provider = provider;
    }
}
