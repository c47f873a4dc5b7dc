/*
 * Runs a follow-up step when a Netty channel future finishes; the int mode picks the step, and
 * owner and extra hold the objects that step casts them to. Mode 0 counts finished closes of a
 * ShadowServer and tears down shared state on the second one. Mode 1 and the default mode take a
 * SOCKS handler out of a client pipeline and join that client to an outbound channel through two
 * mode-1 RelayHandlers. Mode 2 is set up by HandshakeListener: it flushes buffered bytes to a new
 * forward channel, or closes both sides if the first write failed.
 */
package app.proxy;

import org.greenrobot.eventbus.EventBus;
import app.delegate.SessionPool;
import event.ServerStateEvent;
import app.proxy2.ConnectCompleteListener;
import app.proxy3.SocksProxyHandler;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import logging.Logger;
import relay.socks.PendingRelayHandler;
import netutil.ChannelCloser;

import java.util.ArrayList;
import java.util.Iterator;

public final class ChainCloseListener implements ChannelFutureListener {
    public final int mode;
    public final Object owner;
    public final Object extra;

    public ChainCloseListener(int mode, Object owner, Object extra) {
        this.mode = mode;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final void operationComplete(ChannelFuture future) {
        switch (this.mode) {
            case 0:
                ShadowServer server = (ShadowServer) owner;
                Logger.log("Finish UDP Close (%s)", "shadow");
                int[] counts = (int[]) extra;
                // extra is a one-element int array shared across listeners, so the count lasts
                // between calls. The first completion moves it from 0 to 1 and returns; the second
                // moves it to 2 and runs the teardown below.
                int count = counts[0] + 1;
                counts[0] = count;
                if (count >= 2) {
                    server.running = false;
                    SessionPool.instance.cache.evictAll();
                    EventBus.getDefault().post(new ServerStateEvent(3, 2));
                    return;
                }
                return;
            case 1:
                ConnectCompleteListener listener = (ConnectCompleteListener) owner;
                // The SOCKS handler is removed first so later client bytes reach the relay instead
                // of the SOCKS handler. Each RelayHandler then writes what one side reads to the
                // other side.
                listener.context.pipeline().remove((SocksProxyHandler) listener.handler);
                Channel channel = (Channel) extra;
                channel.pipeline().addLast(new RelayHandler(1, listener.channel));
                listener.context.pipeline().addLast(new RelayHandler(1, channel));
                return;
            case 2:
                boolean connected = future.isSuccess();
                Channel channel2 = (Channel) extra;
                HandshakeListener listener2 = (HandshakeListener) owner;
                if (connected) {
                    // The first write to the forward channel has finished. Bytes the
                    // PendingRelayHandler held during the connect are written in list order before
                    // the relays are installed, so newer relayed data cannot overtake them.
                    Iterator<ByteBuf> pendingIterator = ((ArrayList<ByteBuf>) ((PendingRelayHandler) listener2.handler).pending).iterator();
                    while (pendingIterator.hasNext())
                        channel2.writeAndFlush(pendingIterator.next());
                    ((PendingRelayHandler) listener2.handler).pending.clear();
                    ((Channel) listener2.extra).pipeline().remove((PendingRelayHandler) listener2.handler);
                    ((Channel) listener2.extra).pipeline().addLast(new RelayHandler(1, channel2));
                    channel2.pipeline().addLast(new RelayHandler(1, (Channel) listener2.extra));
                    return;
                }
                // A failed first write leaves no usable link, so both the client channel and the
                // forward channel are closed.
                ChannelCloser.close((Channel) listener2.extra);
                ChannelCloser.close(channel2);
                return;
            default:
                HandshakeListener listener3 = (HandshakeListener) owner;
                ((ChannelHandlerContext) listener3.data).pipeline().remove((SocksProxyHandler) listener3.handler);
                Channel channel3 = (Channel) extra;
                channel3.pipeline().addLast(new RelayHandler(1, ((ChannelHandlerContext) listener3.data).channel()));
                ((ChannelHandlerContext) listener3.data).pipeline().addLast(new RelayHandler(1, channel3));
                return;
        }
    }
}
