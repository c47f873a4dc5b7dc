package app.delegate;

import app.net.PeerAddress;
import app.shadowsocks.ProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

/**
 * A UDP session through the plugin from client to dest. channel is the server's datagram channel
 * that answers the client: mode 2 Shadowsocks (a ProxyPacket for its codecs), 3 relay (the bare
 * datagram), others SOCKS5 (with the SOCKS5 UDP header).
 */
public final class UdpRelay {
    /**
     * RSV, RSV, FRAG: the start of a SOCKS5 UDP reply header.
     */
    public static final byte[] buffer = {0, 0, 0};
    public final Channel channel;
    public final int key;
    public final InetSocketAddress client;
    public final PeerAddress dest;
    public final int mode;
    public final int id;

    public UdpRelay(Channel channel, int key, InetSocketAddress client, PeerAddress dest, int mode) {
        this.channel = channel;
        this.key = key;
        this.client = client;
        this.dest = dest;
        this.mode = mode;
        this.id = DelegateAdapter.getInstance().open(4, dest.host + ":" + dest.port, this);
    }

    public final void sendDataFrame(byte[] data, int offset, int length) {
        DelegateAdapter.getInstance().send(2, id, data, offset, length);
    }

    public final void close() {
        DelegateAdapter.getInstance().close(id);
    }

    public final void onFrame(int type, byte[] data, int offset, int length) {
        if (type != 2) {
            SessionPool.instance.cache.remove(key);
            return;
        }
        ByteBuf payload = Unpooled.copiedBuffer(data, offset, length);
        switch (mode) {
            case 2:
                ProxyPacket packet = new ProxyPacket(payload);
                packet.from = dest.getSocketAddress();
                packet.to = client;
                channel.writeAndFlush(packet);
                return;
            case 3:
                channel.writeAndFlush(new DatagramPacket(payload, client));
                return;
            default:
                ByteBuf header = Unpooled.buffer().writeBytes(buffer).writeByte(dest.family).writeBytes(dest.getAddressBytes()).writeShort(dest.port);
                channel.writeAndFlush(new DatagramPacket(Unpooled.wrappedBuffer(header, payload), client));
        }
    }
}
