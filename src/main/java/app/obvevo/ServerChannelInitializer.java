/*
 * Sets up each outbound datagram channel that UdpRelay binds by adding one TrafficRelayHandler
 * built with this initializer, so the handler can reach the relay and listener context stored
 * here.
 */
package app.obvevo;

import app.proxy2.TrafficRelayHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;

public final class ServerChannelInitializer extends ChannelInitializer<Channel> {
    public final UdpRelay relay;
    public final ChannelHandlerContext context;
    public ServerChannelInitializer(UdpRelay relayHandler, ChannelHandlerContext channelContext) {
        this.relay = relayHandler;
        this.context = channelContext;
    }
    @Override
    public final void initChannel(final Channel ch) {
        ch.pipeline().addLast(new TrafficRelayHandler(this, 3));
    }
}
