/*
 * Sets up each per-sender datagram channel that ForwardingHandler binds, adding a mode-2
 * TrafficRelayHandler that is given this initializer and, through it, the relay session and the
 * server context.
 */
package relay.socks;

import app.proxy2.TrafficRelayHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;

public final class UdpChannelInitializer extends ChannelInitializer {
    public final UdpRelaySession relay;
    public final ChannelHandlerContext context;

    public UdpChannelInitializer(UdpRelaySession relay, ChannelHandlerContext context) {
        this.relay = relay;
        this.context = context;
    }

    @Override
    public final void initChannel(Channel channel) {
        channel.pipeline().addLast(new TrafficRelayHandler(this, 2));
    }
}
