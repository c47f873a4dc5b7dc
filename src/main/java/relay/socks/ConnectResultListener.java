/*
 * Completes channel futures in one of two ways, chosen by the constructor's mode, and reads the
 * three untyped fields differently in each. In mode 0 it runs after ForwardingHandler binds an
 * outbound datagram channel for a new client sender. On success it records the sender on that
 * channel and registers the channel in the shared UdpRelaySession.sessions table. It then sends
 * the first datagram's content to the session's remote address, which is built once from the
 * config and cached. In any other mode it acts only on failure: it replies to the SOCKS client
 * with a failure response of the matching protocol version and closes the client channel.
 */
package relay.socks;

import server.ProxyConfig;

import netutil.ChannelCloser;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.socksx.AbstractSocksMessage;
import io.netty.handler.codec.socksx.SocksMessage;
import io.netty.handler.codec.socksx.v4.DefaultSocks4CommandResponse;
import io.netty.handler.codec.socksx.v4.Socks4CommandStatus;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandResponse;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequest;
import io.netty.handler.codec.socksx.v5.Socks5CommandStatus;

import java.net.InetSocketAddress;

public final class ConnectResultListener implements ChannelFutureListener {
    public final int mode;
    public final Object owner;
    public final Object target;
    public final Object payload;

    /**
     * Mode 0 expects owner to be a UdpRelaySession, target the sender InetSocketAddress and
     * payload a DatagramPacket; other modes expect target to be a ChannelHandlerContext and
     * payload a SocksMessage, and any other types fail with ClassCastException at completion.
     */
    public ConnectResultListener(Object owner, Object target, Object payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void operationComplete(ChannelFuture future) {
        switch (this.mode) {
            case 0:
                if (future.isSuccess()) {
                    InetSocketAddress sender = (InetSocketAddress) this.target;
                    // Attaches the client's address to the new channel under senderKey, so
                    // handlers on that channel can read which sender it serves.
                    future.channel().attr(UdpRelaySession.senderKey).set(sender);
                    UdpRelaySession session = (UdpRelaySession) this.owner;
                    int key = session.sessionKey(sender);
                    // The key is the same sender-and-target hash that ForwardingHandler looks up,
                    // so later datagrams from this sender reuse this channel instead of binding
                    // another.
                    UdpRelaySession.sessions.put(key, future.channel());
                    // This is the packet ForwardingHandler retained before the bind; wrapping its
                    // content in the outgoing packet hands that reference to the write.
                    ByteBuf content = ((DatagramPacket) this.payload).content();
                    if (session.remoteAddress == null) {
                        ProxyConfig config = session.config;
                        session.remoteAddress = new InetSocketAddress(config.remoteHost, config.remotePort);
                    }
                    future.channel().writeAndFlush(new DatagramPacket(content, session.remoteAddress));
                }
                return;
            default:
                if (!future.isSuccess()) {
                    ChannelHandlerContext channelHandlerContext = (ChannelHandlerContext) this.target;
                    SocksMessage request = (SocksMessage) this.payload;
                    AbstractSocksMessage response;
                    // A SOCKS5 reply echoes the request's address type, for example DOMAIN in
                    // gives DOMAIN out; any other request gets a SOCKS4 REJECTED_OR_FAILED reply.
                    if (request instanceof Socks5CommandRequest) {
                        response = new DefaultSocks5CommandResponse(Socks5CommandStatus.FAILURE,
                                ((Socks5CommandRequest) request).dstAddrType());
                    } else {
                        response = new DefaultSocks4CommandResponse(Socks4CommandStatus.REJECTED_OR_FAILED);
                    }
                    channelHandlerContext.channel().writeAndFlush(response);
                    ChannelCloser.close(channelHandlerContext.channel());
                    return;
                }
                return;
        }
    }

}
