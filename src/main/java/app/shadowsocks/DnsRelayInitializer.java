/*
 * Sets up a TCP channel to the local DNS resolver by adding a DnsQueryHandler that shares a fresh
 * chunk list. It keeps the client channel's context and the client's address so the handler can
 * write the answer back to the right client.
 */
package app.shadowsocks;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import java.net.InetSocketAddress;
import java.util.ArrayList;

public final class
DnsRelayInitializer
        extends
        ChannelInitializer<Channel>
{
    /**
     * Context of the client-facing channel, whose channel receives each DNS answer packet.
     */
    public final ChannelHandlerContext ctx;
    /**
     * Client address, set as the destination of each answer packet.
     */
    public final InetSocketAddress target;

    public DnsRelayInitializer
            (
                    ChannelHandlerContext ctx,
                    InetSocketAddress targetAddress
            )
    {
        super();
        this.target = targetAddress;
        this.ctx = ctx;
    }

    @Override
    public final void
    initChannel
            (
                    final Channel ch
            )
    {

        // Each new channel gets its own list, so chunks of answers on different connections never
        // mix.
        ArrayList buffer = new ArrayList(1);
        final ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast
                (
                        new DnsQueryHandler
                                (
                                        this,
                                        buffer
                                )
                );
    }
}
