package server;

import app.proxy.AuthConfig;

/**
 * The settings a server starts with, as CoreService fills them in from the preferences.
 */
public final class ProxyConfig {
    public String host;
    public int port;
    public AuthConfig authConfig;
    public String encryption;
    public String password;
    // Shadowsocks: port of the local DNS server that port-53 datagrams are sent to.
    public int localPort;
    public boolean sharing;
    public boolean fromUserAction;
    public boolean passShare;
    public String remoteHost;
    public int remotePort;
}
