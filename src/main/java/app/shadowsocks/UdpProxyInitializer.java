/*
 * Builds the pipeline of an outbound datagram channel opened for one client: an idle timeout
 * first, then a TrafficRelayHandler named "udpProxy". The target's port picks the timeout. This
 * initializer is passed to both handlers, so they can reach the stored addresses and client
 * context through it.
 */
package app.shadowsocks;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import app.proxy.IdleHandler;
import app.proxy2.TrafficRelayHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

public final class
UdpProxyInitializer
        extends
        ChannelInitializer<Channel>
{
    /**
     * target is where the datagrams are sent, and source is the client address they came from.
     */
    public final InetSocketAddress target,source;
/**
 * Context of the client-facing channel whose packet led to this channel being opened.
 */
public final ChannelHandlerContext clientContext;
    public UdpProxyInitializer
(
InetSocketAddress target,
InetSocketAddress source,
ChannelHandlerContext clientContext
)
    {
        super();
        this.target = target;
        this.source = source;
        this.clientContext=clientContext;
    }

    @Override
    public final void
    initChannel
            (
                    final Channel ch
            )
    {
        final ChannelPipeline pipeline = ch.pipeline();
        // DNS lookups get a short idle timeout
        final int timeOut
                = (target.getPort() == 53)
                ? 10
                : 120;
        // A target on port 53 gets an idle limit of 10 seconds, and any other port, such as 443,
        // gets 120. The timeout handler is added before the relay, so inbound events reach it
        // first.
        pipeline
                .addLast
                        (
                                "timeout",
                                new IdleHandler
                                        (
                                                this,
                                                timeOut,
                                                TimeUnit.SECONDS
                                        )
                        )
                .addLast
                        (
                                "udpProxy",
                                new TrafficRelayHandler
                                        (
                                                this,
                                                4
                                        )
                        );

    }
}
