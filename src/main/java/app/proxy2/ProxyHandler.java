/*
 * Handles a client's proxy traffic in one of several roles picked by mode. In mode 2 it runs the
 * SOCKS handshake: it checks the version and negotiates password or no authentication by inserting
 * the matching decoder at the pipeline head. For a CONNECT it hands the decoded request to a fresh
 * handler of mode 1, or to a SocksProxyHandler, added at the tail. Modes 0 and 1 ask
 * DelegateAdapter for a TunnelHandler and leave the rest to a ProxyConnectListener on the connect
 * promise. Mode 3 and the default mode serve UDP, and replies written in mode 2 are flushed only
 * in channelReadComplete.
 */
package app.proxy2;

import android.text.TextUtils;
import android.util.Log;

import app.delegate.DelegateAdapter;
import app.delegate.SessionPool;
import app.delegate.TunnelHandler;
import app.proxy3.PendingRequest;
import app.proxy3.SocksProxyHandler;
import app.proxy.AuthConfig;
import app.proxy.ChannelKeys;
import app.obvevo.UdpRelay;
import app.obvevo.UdpServer;
import app.shadowsocks.ChannelAttrs;
import app.shadowsocks.ProxyPacket;
import netutil.ChannelCloser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.socksx.SocksMessage;
import io.netty.handler.codec.socksx.SocksVersion;
import io.netty.handler.codec.socksx.v4.Socks4CommandRequest;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandResponse;
import io.netty.handler.codec.socksx.v5.DefaultSocks5InitialResponse;
import io.netty.handler.codec.socksx.v5.DefaultSocks5PasswordAuthResponse;
import io.netty.handler.codec.socksx.v5.Socks5AddressType;
import io.netty.handler.codec.socksx.v5.Socks5AuthMethod;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequest;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequestDecoder;
import io.netty.handler.codec.socksx.v5.Socks5CommandStatus;
import io.netty.handler.codec.socksx.v5.Socks5CommandType;
import io.netty.handler.codec.socksx.v5.Socks5InitialRequest;
import io.netty.handler.codec.socksx.v5.Socks5PasswordAuthRequest;
import io.netty.handler.codec.socksx.v5.Socks5PasswordAuthRequestDecoder;
import io.netty.handler.codec.socksx.v5.Socks5PasswordAuthStatus;
import io.netty.util.concurrent.Promise;

import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import logging.Logger;

/**
 * 代理客户端请求的处理类，由 mode 区分：
 *
 *      mode == 0 http代理请求，创建隧道并把请求交给隧道处理
 *      mode == 1 socks/x CONNECT请求，创建隧道并把请求交给隧道处理
 *      mode == 2 socks/x握手：版本校验、认证、CONNECT 与 UDP ASSOCIATE
 *      mode == 3 记录客户端地址后把自己从pipeline移除
 *      其他 把收到的UDP包封装成ProxyPacket继续传递
 */
public final class ProxyHandler extends SimpleChannelInboundHandler {

    /**
     * Chooses the branch in every overridden method; values other than 0 to 3 take the default
     * branches, where 4 also prints exceptions.
     */
    public final int mode;

    /**
     * With autoRelease false, Netty does not release the message when channelRead0 returns, which
     * matters in the default mode, where its content is passed on in a ProxyPacket; the other
     * constructor keeps Netty's default of releasing it.
     */
    public ProxyHandler(boolean autoRelease, int mode) {
        super(autoRelease);
        this.mode = mode;
    }

    public ProxyHandler(int mode) {
        this.mode = mode;
    }

    @Override
    public final void channelRead0(ChannelHandlerContext context, Object packet) {
        switch (mode) {
            case 0:
                PendingRequest request = (PendingRequest)packet;
                // A promise from the channel's executor, so the listener added below is notified
                // on the channel's event loop.
                final Promise promise = context.executor().newPromise();
                Channel channel = context.channel();
                // DelegateAdapter receives the channel and the promise; the ProxyConnectListener
                // added below acts when the promise completes, so this branch writes nothing
                // itself.
                TunnelHandler relay = DelegateAdapter.getInstance().newRequest(channel, promise, request.host, String.valueOf(request.port));
                promise.addListener(new ProxyConnectListener(this, request, channel, relay, context));
                break;
            case 1:
                SocksMessage socksRequest = (SocksMessage)packet;
                String host;
                int port;
                final Promise promise2 = context.executor().newPromise();
                // Anything that is not a Socks5CommandRequest is cast to Socks4CommandRequest;
                // both carry the destination host and port the same way.
                if (socksRequest instanceof Socks5CommandRequest) {
                    Socks5CommandRequest request2 = (Socks5CommandRequest)socksRequest;
                    host = request2.dstAddr();
                    port = request2.dstPort();
                } else {
                    Socks4CommandRequest request3 = (Socks4CommandRequest)socksRequest;
                    host = request3.dstAddr();
                    port = request3.dstPort();
                }
                Channel channel2 = context.channel();
                TunnelHandler relay2 = DelegateAdapter.getInstance().newRequest(channel2, promise2, host, String.valueOf(port));
                promise2.addListener(new ProxyConnectListener(this, channel2, socksRequest, relay2, context));
                break;
            case 2:
                SocksMessage socksRequest2 = (SocksMessage)packet;
                AuthConfig authConfig = context.channel().attr(ChannelKeys.AUTH_CONFIG).get();
                // Only SOCKS5 and SOCKS4a pass; any other version gets a plain text message, and
                // the channel is left open.
                if (!(socksRequest2.version().equals(SocksVersion.SOCKS5) || socksRequest2.version().equals(SocksVersion.SOCKS4a))) {
                    context.writeAndFlush(Unpooled.wrappedBuffer("protocol version illegal!".getBytes()));
                } else if (socksRequest2 instanceof Socks4CommandRequest) {
                    // The replacement is added at the tail before this handler is removed, and the
                    // request is fired from this context, so the request reaches the new handler
                    // as its first message; which handler depends on whether DelegateAdapter has a
                    // value.
                    context.pipeline().addLast(DelegateAdapter.getInstance().hasValue() ? new ProxyHandler(1) : new SocksProxyHandler(1));
                    context.pipeline().remove(this);
                    context.fireChannelRead(socksRequest2);
                } else if (socksRequest2 instanceof Socks5InitialRequest) {
                    if (authConfig.enabled) {
                        // Adding the decoder at the head makes the client's next bytes decode as
                        // the message this reply announces: credentials for PASSWORD, a command
                        // for NO_AUTH. The reply is only written, and channelReadComplete flushes
                        // it.
                        context.pipeline().addFirst(new Socks5PasswordAuthRequestDecoder());
                        context.write(new DefaultSocks5InitialResponse(Socks5AuthMethod.PASSWORD));
                    } else {
                        context.pipeline().addFirst(new Socks5CommandRequestDecoder());
                        context.write(new DefaultSocks5InitialResponse(Socks5AuthMethod.NO_AUTH));
                    }
                } else if (socksRequest2 instanceof Socks5PasswordAuthRequest) {
                    String password = authConfig.password;
                    Socks5PasswordAuthRequest passwordAuthRequest = (Socks5PasswordAuthRequest)socksRequest2;
                    // Username and password must both match the AuthConfig, and TextUtils.equals
                    // treats two nulls as equal; wrong credentials close the channel without a
                    // failure reply.
                    if (TextUtils.equals(password, passwordAuthRequest.password()) && TextUtils.equals(authConfig.username, passwordAuthRequest.username())) {
                        context.pipeline().addFirst(new Socks5CommandRequestDecoder());
                        context.write(new DefaultSocks5PasswordAuthResponse(Socks5PasswordAuthStatus.SUCCESS));
                    } else {
                        ChannelCloser.close(context.channel());
                    }
                } else if (socksRequest2 instanceof Socks5CommandRequest) {
                    Socks5CommandRequest request4 = (Socks5CommandRequest)socksRequest2;
                    // Only CONNECT and UDP_ASSOCIATE are served; any other command closes the
                    // channel.
                    if (request4.type() == Socks5CommandType.CONNECT) {
                        context.pipeline().addLast(DelegateAdapter.getInstance().hasValue() ? new ProxyHandler(1) : new SocksProxyHandler(1));
                        context.pipeline().remove(this);
                        context.fireChannelRead(socksRequest2);
                    } else if (request4.type() == Socks5CommandType.UDP_ASSOCIATE) {
                        // This flag tells channelInactive to clear the UDP caches when this TCP
                        // control connection closes.
                        context.channel().attr(ChannelKeys.UDP_ASSOCIATED).set(true);
                        SocketAddress dstAddr = context.channel().localAddress();
                        Logger.log("serverChannel: %s",(UdpServer.channel != null ? String.valueOf(UdpServer.channel.isActive()) : "NULL"));
                        // Port 0 means the UDP server is missing or inactive, and it leads to
                        // closing the channel below.
                        int port2 = (UdpServer.channel == null || !UdpServer.channel.isActive()) ? 0 : ((InetSocketAddress)UdpServer.channel.localAddress()).getPort();
                        Log.e("xsp","UDP Port=" + port2);
                        String dstAddrStr = null;
                        try {
                            // Any failure to read the local IP leaves dstAddrStr null, which also
                            // closes the channel below.
                            dstAddrStr = ((InetSocketAddress)dstAddr).getAddress().getHostAddress();
                        } catch (Exception ignored) {
                        }
                        Log.d("xsp", "request=" + request4.dstAddr() + " " + request4.dstPort());
                        if (port2 == 0 || TextUtils.isEmpty(dstAddrStr)) {
                            ChannelCloser.close(context.channel());
                        } else {
                            context.pipeline().addFirst(new Socks5CommandRequestDecoder());
                            context.write(new DefaultSocks5CommandResponse(Socks5CommandStatus.SUCCESS, ((InetSocketAddress)dstAddr).getAddress() instanceof Inet6Address ? Socks5AddressType.IPv6 : Socks5AddressType.IPv4, dstAddrStr, port2));
                        }
                    } else {
                        ChannelCloser.close(context.channel());
                    }
                } else {
                    ChannelCloser.close(context.channel());
                }
                break;
            case 3:
                // Runs once per channel: it stores the sender address under ChannelAttrs.CLIENT,
                // removes itself and forwards the same packet, so later messages bypass it.
                InetSocketAddress client = (InetSocketAddress)context.channel().remoteAddress();
                context.channel().attr(ChannelAttrs.CLIENT).set(client);
                context.channel().pipeline().remove(this);
                context.fireChannelRead(packet);
                break;
            default:
                ByteBuf content;
                DatagramPacket udpPacket = (DatagramPacket)packet;
                // Datagrams with fewer than 4 readable bytes are dropped without being passed on.
                if (udpPacket.content().readableBytes() < 4) {
                } else {
                    content = udpPacket.content();
                    // The packet's own content buffer goes into the ProxyPacket, which keeps the
                    // datagram's sender in its from field.
                    ProxyPacket udppacket2 = new ProxyPacket(content);
                    udppacket2.from = (InetSocketAddress)udpPacket.sender();
                    context.fireChannelRead(udppacket2);
                }
                break;

        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) throws Exception {
        switch (mode) {
            case 2:
                // The event is propagated first; the cache clearing below applies only to a
                // channel that did a UDP ASSOCIATE.
                super.channelInactive(context);
                Boolean value = context.channel().attr(ChannelKeys.UDP_ASSOCIATED).get();
                if (Boolean.TRUE.equals(value)) {
                    Log.e("XSP", "UDP关联的socket通道关闭了, 清理");
                    // Both caches are evicted as a whole; no entry is picked out for this channel.
                    UdpRelay.channelCache.evictAll();
                    SessionPool.instance.cache.evictAll();
                }
                break;
            default:
                super.channelInactive(context);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext context) throws Exception {
        switch (mode) {
            // Flushes the replies that channelRead0 queued with context.write, so each handshake
            // step sends its reply when the read batch ends; in this mode the event is not
            // propagated.
            case 2: context.flush();
                break;
            default:
                super.channelReadComplete(context);
                break;
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable e) throws Exception {
        switch (mode) {
            // In modes 0, 1 and 2, an exception closes the channel and is not passed further.
            case 0: ChannelCloser.close(context.channel());
                break;
            case 1: ChannelCloser.close(context.channel());
                break;
            case 2: ChannelCloser.close(context.channel());
                break;
            // Mode 4 prints the stack trace and then falls through to the default, which passes
            // the exception on.
            case 4: e.printStackTrace();
            default:
                super.exceptionCaught(context, e);
        }
    }
}
