/*
 * Each datagram's destination is parsed out of its content. The datagram is then sent as a data
 * frame through the UdpRelay cached under its sender and destination, and that relay is created on
 * the first datagram of the pair.
 */
package insets;

import app.delegate.DelegateAdapter;
import app.delegate.SessionPool;
import app.delegate.UdpRelay;
import app.net.PeerAddress;
import codec.AddressParser;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

/**
 * SOCKS5 UDP through the tunnel: each datagram goes to its destination in the client's session
 * (SessionPool.instance), which answers through the listening channel.
 */
public final class ToolbarInsetsHandler {
    public static void forwardPacket(ChannelHandlerContext ctx, DatagramPacket packet) {
        InetSocketAddress sender = packet.sender();
        PeerAddress dest = AddressParser.parse(packet.content());
        int key = ("socks5-" + sender.getAddress().getHostAddress() + ":" + sender.getPort() + "->" + dest).hashCode();
        UdpRelay session = SessionPool.instance.find(key);
        if (session == null) {
            // The new relay keeps the listening channel and the sender, so replies can be written
            // back to the client.
            session = new UdpRelay(ctx.channel(), key, sender, dest, 1);
            DelegateAdapter.getInstance().getOrCreateHolder();
            SessionPool.instance.cache.put(key, session);
        }
        byte[] data = ByteBufUtil.getBytes(packet.content());
        session.sendDataFrame(data, 0, data.length);
    }
}
