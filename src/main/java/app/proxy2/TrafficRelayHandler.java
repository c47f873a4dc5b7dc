/*
 * Relays proxied traffic in one of several roles picked by mode, with state holding whatever that
 * role needs. Mode 0 buffers the client's bytes, opens a tunnel on the first read and leaves
 * ConnectCompleteListener to drain the buffer. Mode 1 reads an HTTP request head: CONNECT gets the
 * established line, while other requests have the request line cut to a path and are passed on
 * with their body. Modes 2, 3 and the default turn datagrams from an outbound UDP channel into
 * replies, and modes 2 and 3 drop their cache entry when the channel goes inactive.
 */
package app.proxy2;

import app.delegate.DelegateAdapter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.concurrent.Promise;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import app.net.PeerAddress;
import app.delegate.TunnelHandler;
import app.proxy3.HeaderEndDetector;
import app.proxy3.OutboundWriter;
import relay.socks.UdpChannelInitializer;
import relay.socks.UdpRelaySession;
import app.obvevo.ServerChannelInitializer;
import app.obvevo.UdpRelay;
import app.shadowsocks.ChannelAttrs;
import app.shadowsocks.ProxyPacket;
import app.shadowsocks.UdpProxyInitializer;
import netutil.ChannelCloser;

/**
 * 流量转发的处理类，
 *
 *
 *     mode == 0 缓存收到的数据，并建立到远端地址的隧道
 *     mode == 1 解析http请求头
 *     mode == 2 UDP包转发给会话的发送方
 *     mode == 3 UDP中转数据加上socks5 UDP头后转发
 *     其他 收到的UDP包封装成ProxyPacket发给客户端通道
 */
public final class TrafficRelayHandler extends SimpleChannelInboundHandler {

    public final int mode;
    /**
     * Holds a different object per mode: in mode 0 the list of buffered ByteBufs (null until the
     * first read), in mode 1 a HeaderEndDetector, and otherwise the ChannelInitializer passed in;
     * ConnectCompleteListener reads it in mode 0.
     */
    public Object state;

    public TrafficRelayHandler(ChannelInitializer initializer, int mode) {
        this.mode = mode;
        this.state = initializer;
    }

    /**
     * Only mode 1 gets a state here; the other modes start with state null, which mode 0 uses to
     * detect its first read.
     */
    public TrafficRelayHandler(int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                HeaderEndDetector detector = new HeaderEndDetector(1);
                detector.bytesRead = 0;
                detector.lineBuffer = new StringBuilder();
                this.state = detector;
        }
    }

    @Override
    public final void channelRead0(ChannelHandlerContext context, Object packet) throws MalformedURLException {
        switch (mode) {
            case 0:
                ByteBuf buf = (ByteBuf)packet;
                ArrayList<ByteBuf> msgCache =(ArrayList<ByteBuf>)state;
                // The first buffer starts the tunnel request, and buffers that arrive while it is
                // pending are only appended. Each buffer is retained, because this handler
                // releases the message once channelRead0 returns.
                if (msgCache == null) {
                    msgCache = new ArrayList<>(5);
                    state = msgCache;
                    msgCache.add(buf.retain());
                    Channel channel = context.channel();
                    InetSocketAddress addr = (InetSocketAddress)channel.attr(ChannelAttrs.REMOTE_DES).get();
                    Promise promise = context.executor().newPromise();
                    // The destination comes from the REMOTE_DES attribute, which must be set
                    // before the first read.
                    TunnelHandler request = DelegateAdapter.getInstance().newRequest(channel, promise, addr.getHostString(), String.valueOf(addr.getPort()));
                    promise.addListener(new ConnectCompleteListener(this, request, context, channel));
                } else {
                    msgCache.add(buf.retain());
                }
                break;
            case 1:
                ByteBuf buf2 = (ByteBuf)packet;
                HeaderEndDetector headerEndDetector = (HeaderEndDetector)state;
                // The count is reset for each buffer; forEachByte returns the index where the
                // detector stopped, or -1 when it scanned the whole buffer.
                headerEndDetector.bytesRead = 0;
                int index = buf2.forEachByte(headerEndDetector);
                StringBuilder headBuffer = null;
                if (index != -1) {
                    StringBuilder lineBuffer = headerEndDetector.lineBuffer;
                    int lastIndex = lineBuffer.length();
                    // The head is complete only when the detector stopped and the collected text
                    // ends with CRLF CRLF; otherwise nothing is forwarded for this buffer.
                    if(lineBuffer.charAt(lastIndex - 4) == '\r' &&
                            lineBuffer.charAt(lastIndex - 3) == '\n' &&
                            lineBuffer.charAt(lastIndex - 2) == '\r' &&
                            lineBuffer.charAt(lastIndex - 1) == '\n') {
                        // From here on, buf2 holds only the bytes from bytesRead onward, and these
                        // are later sent as the body.
                        buf2.readerIndex(headerEndDetector.bytesRead);
                        headBuffer = lineBuffer;
                    }
                }
                if (headBuffer != null) {
                    String tmp = headBuffer.toString();
                    String[] ret = tmp.split("\r\n");
                    ret = ret[0].split(" ");
                    String method = ret[0];
                    String uri = ret[1];
                    String protocol = ret[2];
                    if ("CONNECT".equals(method)) {
                        context.channel().writeAndFlush(Unpooled.wrappedBuffer((protocol + " 200 Connection Established\r\n\r\n").getBytes()));
                        // The tunnelled bytes that follow go to the server as they are.
                        context.pipeline().remove(this);
                    } else {
                        URL url = new URL(uri);
                        String host = url.getHost();
                        int protocolIndex = tmp.indexOf(" ");
                        if (url.getPort() != -1) {
                            host = new StringBuilder(host).append(":").append(url.getPort()).toString();
                        }
                        int hostIndex = tmp.indexOf(host);
                        // 去掉请求行中的 scheme 和 host，只保留路径
                        headBuffer.replace(protocolIndex + 1, hostIndex + host.length(), "");
                        // Requires a handler named FLOW in the pipeline: an OutboundWriter named
                        // WATCH goes right after it, and this handler removes itself, so it parses
                        // only one request head.
                        context.pipeline().addAfter("FLOW", "WATCH", new OutboundWriter(0)).remove(this);
                        // The rewritten head and the retained rest of the buffer are joined into
                        // one buffer and passed to the next handler.
                        context.fireChannelRead(Unpooled.wrappedBuffer(Unpooled.wrappedBuffer(headBuffer.toString().getBytes()), buf2.retain()));
                    }
                }
                break;
            case 2:
                DatagramPacket packet2 = (DatagramPacket) packet;
                InetSocketAddress sender = (InetSocketAddress) context.channel().attr(UdpRelaySession.senderKey).get();
                // The reply leaves through the listening channel held by the UdpChannelInitializer
                // and is addressed to the session's sender; the packet is retained because the new
                // packet reuses its content.
                Channel relayListener = ((UdpChannelInitializer)state).context.channel();
                DatagramPacket newpacket = new DatagramPacket(packet2.retain().content(), sender);
                relayListener.writeAndFlush(newpacket);
                break;
            case 3:
                DatagramPacket packet3 = (DatagramPacket)packet;
                InetSocketAddress sender2 = (InetSocketAddress) context.channel().attr(UdpRelay.senderKey).get();
                PeerAddress peer = (PeerAddress)context.channel().attr(UdpRelay.addressKey).get();
                Channel socksListener = ((ServerChannelInitializer)state).context.channel();
                // The bytes are copied into the new packet below, so the packet is not retained.
                ByteBuf buf3 = packet3.content();

                int dataLen = packet3.content().readableBytes();
                byte[] addressBytes = peer.getAddressBytes();
                // Sized for the SOCKS5 UDP header plus payload: 3 zero bytes, the address-type
                // byte, the address and 2 port bytes; for example, a 4-byte address and 100 data
                // bytes give 110 bytes.
                ByteBuf header = Unpooled.wrappedBuffer(new byte[6 + addressBytes.length + dataLen]);
                // A wrapped array starts with its writer index at its end; clear resets it to 0,
                // so the writes below fill the array from the start.
                header.clear();
                header.writeByte(0);
                header.writeByte(0);
                header.writeByte(0);
                header.writeByte((byte)peer.family);

                header.writeBytes(addressBytes);
                int port = peer.port;
                // The port is written in network byte order: 8080 (0x1F90) becomes 0x1F, 0x90.
                byte destPort[] = new byte[]{(byte)(port >> 8 & 0xff), (byte)(port & 0xff)};
                header.writeBytes(destPort);
                header.writeBytes(buf3);
                DatagramPacket packet4 = new DatagramPacket(header, sender2);
                socksListener.writeAndFlush(packet4);
                break;
            default:
                DatagramPacket udpPacket = (DatagramPacket)packet;
                ByteBuf buf4 = udpPacket.content();
                // Retained because the ProxyPacket keeps this buffer after the received packet is
                // released.
                buf4.retain();
                ProxyPacket udppacket2 = new ProxyPacket(buf4);
                udppacket2.from = (InetSocketAddress)udpPacket.sender();
                UdpProxyInitializer init = (UdpProxyInitializer) this.state;
                // The reply goes to the client channel of the UdpProxyInitializer, addressed to
                // the source it recorded.
                udppacket2.to = init.source;
                init.clientContext.channel().writeAndFlush(udppacket2);
                break;
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) throws Exception {
        switch (mode) {
            case 2:
                InetSocketAddress addr = (InetSocketAddress) context.channel().attr(UdpRelaySession.senderKey).get();
                // The session key is computed from the sender address; in modes 2 and 3 the
                // inactive event is not propagated.
                int sessionKey = ((UdpChannelInitializer) state).relay.sessionKey(addr);
                UdpRelaySession.sessions.remove(sessionKey);
                break;
            case 3:
                InetSocketAddress sender = (InetSocketAddress) context.channel().attr(UdpRelay.senderKey).get();
                PeerAddress peer = (PeerAddress) context.channel().attr(UdpRelay.addressKey).get();
                ServerChannelInitializer state = (ServerChannelInitializer) this.state;
                // The cache key is derived from the same sender and peer attributes that mode 3
                // reads in channelRead0.
                int k = state.relay.computeChannelKey(sender, peer);
                UdpRelay.channelCache.remove(k);
                break;
            default:
                super.channelInactive(context);
                break;
        }
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) throws Exception {
        switch (mode) {
            case 0:
                super.exceptionCaught(context, cause);
                // Mode 0 passes the exception on and then closes the channel.
                ChannelCloser.close(context.channel());
                break;
            default:
                super.exceptionCaught(context, cause);
                break;
        }
    }
}
