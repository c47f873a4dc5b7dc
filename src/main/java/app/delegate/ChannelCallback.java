package app.delegate;

import app.shadowsocks.UdpChannelMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

/**
 * Mode 1: connected to the local DNS server, send the query (value) with its 2-byte length.
 * Mode 2: bound a datagram channel for the client address (value), record it in UdpChannelMap.
 */
public final class ChannelCallback implements ChannelFutureListener {
    public final int mode;
    public final Object value;

    public ChannelCallback(int mode, Object value) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final void operationComplete(ChannelFuture future) {
        switch (mode) {
            case 1:
                ByteBuf query = (ByteBuf) value;
                if (future.isSuccess()) {
                    future.channel().writeAndFlush(Unpooled.wrappedBuffer(Unpooled.buffer(2).writeShort(query.readableBytes()), query));
                } else {
                    query.release();
                }
                return;
            default:
                if (future.isSuccess()) {
                    UdpChannelMap.CHANNELS.put(value, future.channel());
                }
        }
    }
}
