/*
 * Holds the event loop group, config and lazily cached remote address for UDP forwarding; the
 * static sessions table, shared by every instance, maps sender keys to outbound channels.
 */
package relay.socks;

import app.delegate.SessionLimiter;

import server.ProxyConfig;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;

public final class UdpRelaySession {
    public static final SessionLimiter sessions = new SessionLimiter(100, 1);
    public static final AttributeKey senderKey = AttributeKey.valueOf("sender");
    public NioEventLoopGroup group;
    public ProxyConfig config;
    public InetSocketAddress remoteAddress;

    public final int sessionKey(InetSocketAddress sender) {
        return (sender.getAddress().getHostAddress() + ":" + sender.getPort() + "->" +
                config.remoteHost + ":" + config.remotePort).hashCode();
    }
}
