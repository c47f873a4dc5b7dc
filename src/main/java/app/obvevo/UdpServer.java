package app.obvevo;

import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;

/**
 * The SOCKS5 UDP relay listener, shared by the SOCKS server's starts; its port is the one the UDP
 * ASSOCIATE reply names.
 */
public final class UdpServer {
    public static Channel channel;
    public static NioEventLoopGroup eventLoopGroup;
}
