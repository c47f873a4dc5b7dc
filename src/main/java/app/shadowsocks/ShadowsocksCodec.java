/*
 * Encrypts and decrypts Shadowsocks traffic, and reads or writes the address header of UDP
 * packets, with the step chosen by mode. Each call reads the cipher afresh from the channel
 * attribute. In modes 1 and 2 the same ProxyPacket is passed on with its data replaced. Decoding
 * in mode 2 fills packet.to from the header, and encoding in mode 2 builds the header from
 * packet.from.
 */
package app.shadowsocks;

import address.ParsedAddress;
import com.github.brarovo.proxycore.encryption.CryptUtil;
import com.github.brarovo.proxycore.encryption.ICrypt;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * mode 0: the cipher on a TCP stream (ByteBuf); 1: the cipher on each ProxyPacket's data (UDP);
 * 2: the Shadowsocks address header of a ProxyPacket: read into to, written from from. The
 * cipher is the channel's ChannelAttrs.CIPHER.
 */
public final class ShadowsocksCodec extends MessageToMessageCodec {
    public final int mode;

    public ShadowsocksCodec(int mode) {
        this.mode = mode;
    }

    @Override
    public final void decode(ChannelHandlerContext ctx, Object msg, List out) throws Exception {
        ICrypt crypt = (ICrypt) ctx.channel().attr(ChannelAttrs.CIPHER).get();
        switch (this.mode) {
            case 0: {
                byte[] plain = CryptUtil.decrypt(crypt, msg);
                // An empty decrypt result adds nothing to out, so no empty buffer is passed
                // downstream.
                if (plain.length > 0) {
                    out.add(Unpooled.wrappedBuffer(plain));
                }
                return;
            }
            case 1: {
                ProxyPacket packet = (ProxyPacket) msg;
                ByteBuf data = packet.data;
                // The old buffer is released in finally whether or not decryption succeeds. The
                // new data wraps the returned array.
                try {
                    packet.data = Unpooled.wrappedBuffer(CryptUtil.decrypt(crypt, data));
                } finally {
                    data.release();
                }
                out.add(packet);
                return;
            }
            default: {
                ProxyPacket packet = (ProxyPacket) msg;
                ParsedAddress address = ParsedAddress.parse(packet.data);
                // An unparsable header drops the packet: its data is released and nothing is added
                // to out.
                if (address == null) {
                    packet.data.release();
                    return;
                }
                packet.to = new InetSocketAddress(address.host, address.port);
                out.add(packet);
                return;
            }
        }
    }

    @Override
    public final void encode(ChannelHandlerContext ctx, Object msg, List out) throws Exception {
        ICrypt crypt = (ICrypt) ctx.channel().attr(ChannelAttrs.CIPHER).get();
        switch (this.mode) {
            case 0:
                out.add(Unpooled.wrappedBuffer(CryptUtil.encrypt(crypt, msg)));
                return;
            case 1: {
                ProxyPacket packet = (ProxyPacket) msg;
                ByteBuf data = packet.data;
                try {
                    packet.data = Unpooled.wrappedBuffer(CryptUtil.encrypt(crypt, data));
                } finally {
                    data.release();
                }
                out.add(packet);
                return;
            }
            default: {
                ProxyPacket packet = (ProxyPacket) msg;
                InetAddress address = packet.from.getAddress();
                // The capacity of 19 fits the largest fixed form: 1 type byte, 16 IPv6 bytes and 2
                // port bytes. A longer name makes the buffer grow.
                ByteBuf header = Unpooled.buffer(19);
                if (address == null) {
                    // a name, such as the DNS answer's dns.google
                    byte[] host = packet.from.getHostString().getBytes(StandardCharsets.US_ASCII);
                    // For example, a 10-byte name gives 3, 10, the name, then the port, which is
                    // 14 bytes in all.
                    header.writeByte(3).writeByte(host.length).writeBytes(host);
                } else {
                    // Type 1 is followed by 4 address bytes, and type 4 by 16.
                    header.writeByte(address instanceof Inet4Address ? 1 : 4);
                    header.writeBytes(address.getAddress());
                }
                // Netty writes the short big-endian, so port 53 becomes 0x00 0x35.
                header.writeShort(packet.from.getPort());
                // The header goes in front of the payload as one composite buffer, without copying
                // either part.
                packet.data = Unpooled.wrappedBuffer(header, packet.data);
                out.add(packet);
                return;
            }
        }
    }
}
