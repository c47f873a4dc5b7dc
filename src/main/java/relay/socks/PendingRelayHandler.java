/*
 * Relays an accepted connection to the configured target, opening the outbound TCP connection on
 * the first read. The first buffer and the client channel are handed to a HandshakeListener on a
 * promise that the outbound RelayHandler is given. CloseOnFailureListener watches the connect.
 * Later reads are retained into pending, which must be non-null beforehand.
 */
package relay.socks;

import app.proxy.HandshakeListener;
import app.proxy.RelayHandler;
import app.proxy3.CloseOnFailureListener;

import server.ProxyConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.Promise;

import java.util.ArrayList;

public final class PendingRelayHandler extends SimpleChannelInboundHandler {
    public ProxyConfig target;
    public Bootstrap bootstrap;
    public ArrayList pending;

    @Override
    public final void channelRead0(final ChannelHandlerContext ctx, Object obj) {
        ByteBuf buf = (ByteBuf) obj;
        // bootstrap doubles as the connection-started flag: once set, later reads are queued
        // instead of connecting again.
        if (bootstrap == null) {
            Promise promise = ctx.executor().newPromise();
            final Channel channel = ctx.channel();
            // Retained because SimpleChannelInboundHandler releases the read buffer when this
            // method returns.
            final ByteBuf first = buf.retain();
            promise.addListener(new HandshakeListener(this, first, channel, 2));
            bootstrap = new Bootstrap()
                    .group(channel.eventLoop())
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 20000)
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .handler(new RelayHandler(2, promise));
            // The connect uses a 20-second timeout and the target's remote host and port.
            bootstrap.connect(target.remoteHost, target.remotePort)
                    .addListener(new CloseOnFailureListener(channel, 1));
        } else {
            // Still connecting: keep the data until the remote side is up
            pending.add(buf.retain());
        }
    }
}
