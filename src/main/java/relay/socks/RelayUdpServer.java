package relay.socks;

import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;

/**
 * The relay's UDP listener, on the relay port.
 */
public final class RelayUdpServer {
    public static Channel channel;
    public static NioEventLoopGroup eventLoopGroup;
}
