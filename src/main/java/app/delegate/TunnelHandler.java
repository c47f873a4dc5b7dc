package app.delegate;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Promise;

import java.net.ConnectException;

/**
 * One TCP stream through the plugin for a client channel. In the pipeline it sends what the
 * client writes; the plugin's data is written back to the client.
 */
public final class TunnelHandler extends ChannelInboundHandlerAdapter implements ChannelFutureListener {
    public final Channel channel;
    public final Promise promise;
    public final int id;

    public TunnelHandler(Channel channel, Promise promise, String address) {
        this.channel = channel;
        this.promise = promise;
        this.id = DelegateAdapter.getInstance().open(1, address, this);
        channel.closeFuture().addListener(this);
    }

    /**
     * Sends the readable bytes to the plugin and releases buf.
     */
    public final void forwardData(ByteBuf buf) {
        try {
            if (buf.isReadable() && !DelegateAdapter.getInstance().send(2, id, ByteBufUtil.getBytes(buf), 0, buf.readableBytes())) {
                channel.close();
            }
        } finally {
            ReferenceCountUtil.release(buf);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        forwardData((ByteBuf) msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
    }

    /**
     * The client channel closed.
     */
    @Override
    public final void operationComplete(ChannelFuture future) {
        DelegateAdapter.getInstance().close(id);
    }

    public final void onFrame(int type, byte[] data, int offset, int length) {
        switch (type) {
            case 1:
                promise.trySuccess(channel);
                return;
            case 2:
                channel.writeAndFlush(Unpooled.copiedBuffer(data, offset, length));
                return;
            default:
                // Before the stream opened, the promise's listener answers the client and closes.
                if (!promise.tryFailure(new ConnectException("tunnel closed"))) {
                    channel.close();
                }
        }
    }
}
