/*
 * Counts payload bytes in both directions as a Netty duplex handler and stamps the channel
 * session's last-activity time. On activation it caches the session stored in the channel
 * attribute. Each inbound read and outbound write adds the readable bytes of a ByteBuf, a
 * DatagramPacket's content or a ProxyPacket's data, then passes the message on unchanged.
 * readableBytes does not consume data, so later handlers see all of it. A null counter turns off
 * counting, and a null session turns off timestamps.
 */
package app.net;

import stats.ByteCounter;

import app.proxy.ChannelKeys;
import app.proxy.ChannelSession;
import app.shadowsocks.ProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.DatagramPacket;

public final class TrafficCounterHandler extends ChannelDuplexHandler {
    public ChannelSession activeSession;
    public final ByteCounter counter;

    public TrafficCounterHandler(ByteCounter counter) {
        this.counter = counter;
    }

    @Override
    public final void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Calling super first lets the activation event propagate before the session is cached.
        super.channelActive(ctx);
        // The attribute is read only once, so a session attached after activation is never seen
        // here.
        activeSession = ctx.channel().attr(ChannelKeys.SESSION).get();
    }

    @Override
    public final void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
        if(counter != null){
            if(message instanceof ByteBuf){
                ByteBuf buf = (ByteBuf) message;
                counter.addReceived(buf.readableBytes());
            } else if (message instanceof DatagramPacket){
                DatagramPacket packet = (DatagramPacket) message;
                counter.addReceived(packet.content().readableBytes());
            } else if (message instanceof ProxyPacket){
                // Messages of other types are not counted but are still forwarded below.
                counter.addReceived(((ProxyPacket)message).data.readableBytes());
            }
        }
        if(activeSession != null){
            // Wall-clock milliseconds, updated on every read whether or not it was counted.
            activeSession.lastActiveTime = System.currentTimeMillis();
        }
        // Without this forward, the read would stop here and never reach the next inbound handler.
        super.channelRead(ctx, message);
    }

    @Override
    public final void write(ChannelHandlerContext ctx, Object message, ChannelPromise promise) throws Exception {
        if(counter != null && message instanceof ByteBuf){
            counter.addSent(((ByteBuf) message).readableBytes());
        } else if(counter != null && message instanceof DatagramPacket){
            counter.addSent(((DatagramPacket) message).content().readableBytes());
        } else if(counter != null && message instanceof ProxyPacket) {
            // Sent bytes are counted before the write happens, so a write that later fails is
            // still counted.
            counter.addSent(((ProxyPacket)message).data.readableBytes());
        }
        if(activeSession != null){
            activeSession.lastActiveTime = System.currentTimeMillis();
        }
        // Passes the same promise on, so the caller is still told when the write completes or
        // fails.
        super.write(ctx, message, promise);
    }
}
