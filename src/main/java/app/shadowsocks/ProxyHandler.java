/*
 * Routes each inbound ProxyPacket from a client to its destination by one of three paths. If the
 * delegate adapter has a value and UDP is enabled, the payload goes to a UdpRelay session found by
 * a hash of client and target. Otherwise, queries to port 53 go over TCP to the local DNS server
 * when it is enabled. Everything else is sent from a per-client datagram channel kept in
 * UdpChannelMap.
 */
package app.shadowsocks;

import app.ui.AppBridge;
import app.delegate.ChannelCallback;
import app.delegate.DelegateAdapter;
import app.delegate.SessionPool;
import app.delegate.UdpRelay;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import app.net.PeerAddress;
import netutil.ChannelCloser;
import app.proxy.DnsServer;

import java.net.InetSocketAddress;

public final class
ProxyHandler
        extends SimpleChannelInboundHandler
{
    /**
     * Shared event loop group for the outbound datagram channels that any instance of this handler
     * opens.
     */
    public final static
    NioEventLoopGroup
            GROUP
            = new NioEventLoopGroup();
    /**
     * Created lazily, with argument 16, the first time a packet takes the session path.
     */
    public AppBridge cache;
    public int localDnsPort;
    public boolean udpEnabled;


    @Override
    public final void
    channelRead0
            (final ChannelHandlerContext ctx,
             final Object message)
    {

        final ProxyPacket msg = (ProxyPacket) message;
        final InetSocketAddress
                client = msg.from,
                target = msg.to;
        final ByteBuf buf = msg.data;
        if (DelegateAdapter.getInstance().hasValue()
&& udpEnabled
        ) {
            if (this.cache==null) {
                this.cache = new AppBridge(16);
            }
           int hash =
           ("shadowsocks-"
 + client.getAddress().getHostAddress() + ":" + client.getPort() + "->" +
target.getAddress().getHostAddress() + ":" + target.getPort() ).hashCode();
                    io.netty.channel.Channel channel;
            // An existing session for this pair is reused. Only a miss creates a new UdpRelay
            // bound to this client channel and caches it under the hash.
            UdpRelay item = SessionPool.instance.find(hash);
            if ( item == null) {

                channel = ctx.channel();
                PeerAddress dest = new PeerAddress();
                dest.host = target.getAddress().getHostAddress();
                dest.port = target.getPort();
dest.family=3;
                item = new UdpRelay(channel, hash, client, dest,2);
                DelegateAdapter.getInstance().getOrCreateHolder();
                SessionPool.instance
                        .cache.put(hash,
                        item
                );
            }
            // inner forwarding
            item.sendDataFrame(io.netty.buffer.ByteBufUtil.getBytes(buf), 0, buf.readableBytes());


        }
else if (target.getPort() == 53
        && DelegateAdapter.getInstance().hasValue()
        && DnsServer.INSTANCE.enabled
        ) {

            // DNS queries go over TCP to the local resolver
            final ByteBuf retained = buf.retain();
            // The TCP connection runs on the client channel's own event loop. DnsRelayInitializer
            // later sends the answer back to the client address.
            final Bootstrap bootstrap = new Bootstrap();
            bootstrap
                .group(ctx.channel().eventLoop())
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.AUTO_CLOSE, true)
                    .handler(new DnsRelayInitializer(ctx, client));
            // The connect is asynchronous, and its listener receives the retained query buffer.
            bootstrap.connect("127.0.0.1", localDnsPort)
                    .addListener(new ChannelCallback(1,retained));





        } else {

            // plain UDP relay, one datagram channel per client address
            final ByteBuf retained = buf.retain();
            // A cached channel that is no longer active is closed and removed, so a dead channel
            // is never reused for this client.
            Channel remote = (Channel) UdpChannelMap.CHANNELS.get(client);
            if (remote != null && !remote.isActive()) {
                ChannelCloser.close((Channel) UdpChannelMap.CHANNELS.remove(client));
                remote = null;
            }
            if (remote == null) {
                // Binds to an ephemeral port on the shared GROUP. FixedRecvByteBufAllocator(5000)
                // reads each datagram into a 5000-byte buffer.
                final Bootstrap bootstrap = new Bootstrap();
                bootstrap.group(GROUP)
                        .channel(NioDatagramChannel.class)
                        .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(5000))
                        .handler(new UdpProxyInitializer(target, client, ctx));
                final ChannelFuture future;
                try {
                    // sync() waits for the bind to finish. If it fails, the stack trace is printed
                    // and this packet is not sent.
                    future = bootstrap.bind(0).addListener(new ChannelCallback(2,client)).sync();
                    remote = future.channel();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            if (remote != null) {
                // The datagram is addressed to the packet's target, and the retained reference
                // goes with the write.
                remote.writeAndFlush(new DatagramPacket(retained, target));
            }
        }
    }

    @Override
    public final void
    exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) throws Exception

    {
    cause.printStackTrace();
        super.exceptionCaught(ctx, cause);

    }
}
