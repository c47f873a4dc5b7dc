/*
 * Inbound handler with two behaviours chosen by mode, whose untyped fields mean different things
 * in each. In mode 0 it serves a UDP server channel, and there bootstrap holds a ByteCounter,
 * clientChannel a RelayContext, remoteChannel a UdpRelaySession and pending a ProxyConfig. Each
 * datagram goes either to a multiplexed UdpRelay from SessionPool when sharing is enabled, or to a
 * per-sender outbound datagram channel taken from UdpRelaySession.sessions. A missing channel is
 * bound on first contact and completed by ConnectResultListener. In other modes it serves a TCP
 * client: the first read starts an outbound connection, handled by TimeoutInitializer and
 * ConnectListener, and reads are kept as retained buffers in pending while remoteChannel is null.
 */
package relay.socks;

import android.util.Log;

import stats.ByteCounter;
import app.relay.RelayContext;

import app.delegate.DelegateAdapter;
import app.delegate.SessionPool;
import app.delegate.UdpRelay;
import app.net.PeerAddress;
import app.net.TrafficCounterHandler;
import app.shadowsocks.ChannelAttrs;
import app.shadowsocks.ConnectListener;
import app.shadowsocks.TimeoutInitializer;

import server.ProxyConfig;

import netutil.ChannelCloser;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;

public final class ForwardingHandler extends SimpleChannelInboundHandler {
    /**
     * 0 selects the UDP datagram behaviour; any other value selects TCP, though channelInactive
     * releases resources only when mode is exactly 1.
     */
    public final int mode;
    public Object bootstrap;
    public Object clientChannel;
    public Object remoteChannel;
    /**
     * In TCP mode, holds retained buffers read before the remote channel exists; any still held
     * are released by releaseResources.
     */
    public Object pending;

    public ForwardingHandler(int mode) {
        this.mode = mode;
    }

    /**
     * Closes the remote channel, then the client channel, then releases buffered data, nulling
     * each field so a later call, for example channelInactive after exceptionCaught, skips what is
     * already done.
     */
    public void releaseResources() {
        try {
            Channel channel = (Channel) this.remoteChannel;
            if (channel != null) {
                ChannelCloser.close(channel);
                this.remoteChannel = null;
            }
            Channel channel2 = (Channel) this.clientChannel;
            if (channel2 != null) {
                ChannelCloser.close(channel2);
                this.clientChannel = null;
            }
            ArrayList arrayList = (ArrayList) this.pending;
            if (arrayList != null) {
                for (ByteBuf buf : (ArrayList<ByteBuf>) arrayList) {
                    ReferenceCountUtil.release(buf);
                }
                this.pending = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The outbound Shadowsocks connection was idle for 120 s (TimeoutInitializer).
     */
    public void onIdle() {
        releaseResources();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        switch (this.mode) {
            case 0:
                super.channelActive(ctx);
                // addFirst places the counter ahead of every handler, so it sees each datagram
                // before this handler does; in this mode the bootstrap field holds the
                // ByteCounter.
                ctx.channel().pipeline().addFirst(new TrafficCounterHandler((ByteCounter) this.bootstrap));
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
                super.channelInactive(ctx);
                releaseResources();
                return;
            default:
                super.channelInactive(ctx);
                return;
        }
    }

    @Override
    public final void channelRead0(final ChannelHandlerContext ctx, Object obj) {
        switch (this.mode) {
            case 0:
                final DatagramPacket datagramPacket = (DatagramPacket) obj;
                DelegateAdapter adapter = DelegateAdapter.getInstance();
                // The shared path needs a delegate value plus both the sharing and passShare flags
                // on the ProxyConfig kept in pending.
                if (adapter.hasValue() && ((ProxyConfig) this.pending).sharing && ((ProxyConfig) this.pending).passShare) {
                    // Multiplexed UDP: one relay session per sender and target
                    RelayContext relayContext = (RelayContext) this.clientChannel;
                    InetSocketAddress sender = datagramPacket.sender();
                    ProxyConfig target = relayContext.config;
                    int key = ("Relay-" + sender.getAddress().getHostAddress() + ":" + sender.getPort()
                            + "->" + target.remoteHost + ":" + target.remotePort).hashCode();
                    SessionPool pool = SessionPool.instance;
                    UdpRelay session = pool.find(key);
                    if (session == null) {
                        Channel sharedUdpChannel = ctx.channel();
                        // The peer is resolved once per RelayContext and reused for every new
                        // session.
                        if (relayContext.peer == null) {
                            InetSocketAddress address = new InetSocketAddress(target.remoteHost, target.remotePort);
                            PeerAddress peer = new PeerAddress();
                            peer.host = address.getAddress().getHostAddress();
                            peer.port = address.getPort();
                            peer.family = 3;
                            relayContext.peer = peer;
                        }
                        // The new session gets the server's own channel, the sender and the peer,
                        // and is cached under key so the next datagram from this sender finds it.
                        session = new UdpRelay(sharedUdpChannel, key, sender, relayContext.peer, 3);
                        DelegateAdapter.getInstance().getOrCreateHolder();
                        pool.cache.put(key, session);
                    }
                    int readableBytes = datagramPacket.content().readableBytes();
                    // Empty datagrams are dropped. The readable bytes are copied out, because the
                    // buffer may be direct, with no backing array.
                    if (readableBytes > 0) {
                        session.sendDataFrame(io.netty.buffer.ByteBufUtil.getBytes(datagramPacket.content()), 0, readableBytes);
                        return;
                    }
                    return;
                }
                UdpRelaySession relaySession = (UdpRelaySession) this.remoteChannel;
                InetSocketAddress sender2 = datagramPacket.sender();
                int key2 = relaySession.sessionKey(sender2);
                // Looks up the channel that ConnectResultListener registered under the same key
                // for this sender.
                Channel channel = (Channel) UdpRelaySession.sessions.get(key2);
                if (channel != null && channel.isActive()) {
                    // SimpleChannelInboundHandler releases the packet after this method returns,
                    // so the extra reference keeps the content alive for the write, which releases
                    // it.
                    ByteBuf content = datagramPacket.retain().content();
                    if (relaySession.remoteAddress == null) {
                        ProxyConfig config = relaySession.config;
                        relaySession.remoteAddress = new InetSocketAddress(config.remoteHost, config.remotePort);
                    }
                    channel.writeAndFlush(new DatagramPacket(content, relaySession.remoteAddress));
                } else {
                    // Extra reference for the packet given to ConnectResultListener, taken before
                    // the bind, whose listener may send and release it before sync returns. It
                    // offsets the release that follows this method.
                    datagramPacket.retain();
                    // Binds an ephemeral local port on the session's group with fixed 5000-byte
                    // receive buffers; syncUninterruptibly blocks the calling thread until the
                    // bind completes.
                    new Bootstrap().group(relaySession.group)
                            .channel(NioDatagramChannel.class)
                            .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(5000))
                            .handler(new UdpChannelInitializer(relaySession, ctx))
                            .bind(0)
                            .addListener(new ConnectResultListener(relaySession, sender2, datagramPacket, 0))
                            .syncUninterruptibly().channel();
                    Log.d("xsp", "create finish");
                }
                return;
            default:
                ByteBuf byteBuf = (ByteBuf) obj;
                // The client channel is captured on the first read and reused afterwards.
                if (((Channel) this.clientChannel) == null) {
                    this.clientChannel = ctx.channel();
                }
                // A non-null bootstrap marks a connect already started, so reads arriving while it
                // is pending do not connect again.
                if (((Channel) this.remoteChannel) == null && ((Bootstrap) this.bootstrap) == null) {
                    this.bootstrap = new Bootstrap();
                    // The destination comes from the REMOTE_DES attribute already set on the
                    // client channel.
                    InetSocketAddress inetSocketAddress = (InetSocketAddress) ((Channel) this.clientChannel).attr(ChannelAttrs.REMOTE_DES).get();
                    ((Bootstrap) this.bootstrap).group(((Channel) this.clientChannel).eventLoop())
                            .channel(NioSocketChannel.class)
                            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 60000)
                            .option(ChannelOption.SO_KEEPALIVE, true)
                            .option(ChannelOption.SO_RCVBUF, 32768)
                            .option(ChannelOption.TCP_NODELAY, true)
                            .handler(new TimeoutInitializer(this));
                    try {
                        ((Bootstrap) this.bootstrap).connect(inetSocketAddress).addListener(new ConnectListener(this));
                    } catch (Exception e) {
                        // Only a synchronous throw from connect lands here; connect failures
                        // reported through the future go to ConnectListener instead.
                        releaseResources();
                        return;
                    }
                }
                // While the remote side is not set, each read is retained and queued in arrival
                // order.
                if (((Channel) this.remoteChannel) == null) {
                    if (((ArrayList) this.pending) == null) {
                        this.pending = new ArrayList();
                    }
                    ((ArrayList) this.pending).add(byteBuf.retain());
                    return;
                }
                return;
        }
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        switch (this.mode) {
            case 0:
                // Mode 0 only logs, leaving the UDP server channel open; the other modes also
                // close both channels and drop buffered data.
                Log.i("TAG", "异常");
                cause.printStackTrace();
                return;
            default:
                super.exceptionCaught(ctx, cause);
                releaseResources();
                return;
        }
    }
}
