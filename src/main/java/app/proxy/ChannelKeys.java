package app.proxy;

import io.netty.util.AttributeKey;

public final class ChannelKeys {
    public static final AttributeKey<ChannelSession> SESSION = AttributeKey.valueOf("proxy.session");
    public static final AttributeKey<AuthConfig> AUTH_CONFIG = AttributeKey.valueOf("proxy.auth");
    // Set on a SOCKS connection that did UDP ASSOCIATE.
    public static final AttributeKey<Boolean> UDP_ASSOCIATED = AttributeKey.valueOf("proxy.udp");
    // Set on the servers' UDP listening channels.
    public static final AttributeKey<Boolean> ACTIVE = AttributeKey.valueOf("proxy.active");
}
