package app.shadowsocks;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * Collects the TCP answer's chunks and sends them back to the client as one packet.
 */
public final class DnsQueryHandler extends ChannelInboundHandlerAdapter {
    public final DnsRelayInitializer parent;
    public final ArrayList chunks;

    public DnsQueryHandler(DnsRelayInitializer parent, ArrayList chunks) {
        super();
        this.parent = parent;
        this.chunks = chunks;
    }

    @Override
    public final void channelRead(final ChannelHandlerContext ctx, final Object msg) {
        // Each chunk is kept in the list, with the reference it came with, until the answer is whole.
        final ByteBuf buf = (ByteBuf) msg;
        chunks.add(buf);
    }

    @Override
    public final void channelReadComplete(final ChannelHandlerContext ctx) {
        // The chunks are joined into one buffer without copying their bytes.
        ByteBuf byteBuf =
                Unpooled.wrappedBuffer
                        (
                                (ByteBuf[])
                                        chunks
                                                .toArray
                                                        (
                                                                new ByteBuf[
                                                                        chunks.size()
                                                                        ]
                                                        )
                        );
        // The answer is whole once its two-byte length prefix and that many bytes are in.
        if (byteBuf.readableBytes() < 2 || byteBuf.readableBytes() < 2 + byteBuf.getUnsignedShort(byteBuf.readerIndex())) {
            return;
        }
        chunks.clear();

        // drop the two-byte length prefix of the TCP answer
        byteBuf.skipBytes(2);
        // The reply claims to come from dns.google:53 and goes to the client address the query
        // came from.
        ProxyPacket pkg = new ProxyPacket(byteBuf);
        pkg.from = InetSocketAddress.createUnresolved("dns.google", 53);
        pkg.to = parent.target;
        parent.ctx.channel().writeAndFlush(pkg);
    }
}
