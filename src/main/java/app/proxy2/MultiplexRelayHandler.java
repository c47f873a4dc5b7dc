package app.proxy2;

import app.delegate.DelegateAdapter;
import app.delegate.TunnelHandler;
import app.proxy.HandshakeListener;
import server.ProxyConfig;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.concurrent.Promise;

import java.util.ArrayList;

/**
 * Relay TCP through the tunnel: the first read opens a tunnel to the remote host and port, reads
 * wait in pending until it is ready, then HandshakeListener mode 1 puts the tunnel in its place.
 */
public final class MultiplexRelayHandler extends SimpleChannelInboundHandler {
    public ProxyConfig config;
    public final ArrayList pending = new ArrayList();
    public TunnelHandler tunnel;

    public MultiplexRelayHandler(int mode) {
    }

    @Override
    public final void channelRead0(ChannelHandlerContext context, Object msg) {
        this.pending.add(((ByteBuf) msg).retain());
        if (this.tunnel == null) {
            Promise promise = context.executor().newPromise();
            this.tunnel = DelegateAdapter.getInstance().newRequest(context.channel(), promise, this.config.remoteHost, String.valueOf(this.config.remotePort));
            promise.addListener(new HandshakeListener(this, this.tunnel, context.channel(), 1));
        }
    }
}
