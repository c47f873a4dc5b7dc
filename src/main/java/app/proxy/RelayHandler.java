/*
 * Inbound Netty handler whose mode picks one of three roles. It starts a tunnel request for the
 * first read on a DNS connection, pipes every read to a peer channel, or reports the channel's
 * activation or failure through a Promise. The channel field is the origin channel, the peer
 * channel or the promise depending on mode. Events a mode does not handle pass on unchanged.
 */
package app.proxy;

import app.delegate.DelegateAdapter;
import app.delegate.TunnelHandler;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Promise;
import tasks.ResultRunnable;
import netutil.ChannelCloser;

import java.util.concurrent.TimeUnit;

// mode 0: opens a DNS tunnel, 1: pipes data to the peer channel, 2: completes a connect promise
public final class RelayHandler extends ChannelInboundHandlerAdapter {
    public final int mode;
    public final Object channel;

    public RelayHandler(int mode, Object channel) {
        this.mode = mode;
        this.channel = channel;
    }

    public RelayHandler(Channel channel) {
        this.mode = 0;
        this.channel = channel;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        switch (this.mode) {
            case 1:
                ctx.writeAndFlush(Unpooled.EMPTY_BUFFER);
                return;
            case 2:
                // The handler removes itself before completing the promise, so listeners that
                // rebuild the pipeline find it gone and later events skip it.
                ctx.pipeline().remove(this);
                ((Promise) this.channel).setSuccess(ctx.channel());
                return;
            default:
                super.channelActive(ctx);
                return;
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        switch (this.mode) {
            case 1:
                // When one side goes inactive the peer is closed too, so both halves of a relay
                // pair close together.
                ChannelCloser.close((Channel) this.channel);
                return;
            default:
                super.channelInactive(ctx);
                return;
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        switch (this.mode) {
            case 0:
                Channel origin = (Channel) this.channel;
                // The promise is made on the origin channel's event loop, so HandshakeListener
                // mode 0 runs there. The read message goes with it as the first payload for the
                // tunnel.
                Promise proxyPromise = origin.eventLoop().newPromise();
                TunnelHandler tunnel = DelegateAdapter.getInstance().newRequest(origin, proxyPromise, "dns.google", "53");
                proxyPromise.addListener(new HandshakeListener(this, tunnel, msg, 0));
                return;
            case 1:
                Channel ch = (Channel) this.channel;
                if (ch.isActive()) {
                    // When the peer's outbound buffer is full, reading on this side stops and a
                    // ResultRunnable is scheduled 100 ms later. Checking isAutoRead first keeps at
                    // most one such task pending per pause. The current message is still written.
                    if (!ch.isWritable()) {
                        ChannelConfig config = ctx.channel().config();
                        if (config.isAutoRead()) {
                            config.setAutoRead(false);
                            ctx.channel().eventLoop().schedule(new ResultRunnable(this, ctx.channel(), 25, false), 100, TimeUnit.MILLISECONDS);
                        }
                    }
                    ch.writeAndFlush(msg);
                } else {
                    // With the peer gone nothing will consume the buffer, so its reference is
                    // released here to avoid a leak.
                    ReferenceCountUtil.release(msg);
                }
                return;
            default:
                super.channelRead(ctx, msg);
                return;
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        switch (this.mode) {
            case 1:
                cause.printStackTrace();
                // Both channels close on an error, so neither side keeps a dead relay open.
                ChannelCloser.close(ctx.channel());
                ChannelCloser.close((Channel) this.channel);
                return;
            case 2:
                ((Promise) this.channel).setFailure(cause);
                return;
            default:
                super.exceptionCaught(ctx, cause);
                return;
        }
    }
}
