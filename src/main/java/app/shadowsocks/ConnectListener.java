package app.shadowsocks;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import app.proxy.RelayHandler;
import relay.socks.ForwardingHandler;

import java.util.ArrayList;

/**
 * Runs once the outbound connect finishes and replaces the relay handler with two-way forwarding.
 */
public final class ConnectListener implements ChannelFutureListener {
    public final ForwardingHandler owner;

    public ConnectListener(ForwardingHandler o) {
        owner = o;
    }

    @Override
    public final void operationComplete(final ChannelFuture future) {
        ChannelFuture p = (ChannelFuture) future;
        ForwardingHandler o = owner;
        try {
            if (p.isSuccess()) {
                o.remoteChannel = p.channel();
                // Queued messages are written before the forwarding handlers are added, so they
                // reach the remote first.
                if (o.pending != null) {
                    // flush what arrived while connecting
                    for (Object msg : (ArrayList) o.pending) {
                        ((Channel) o.remoteChannel).writeAndFlush(msg);
                    }
                    o.pending = null;
                }
                ((Channel) o.clientChannel).pipeline().remove(o);
                ((Channel) o.remoteChannel).pipeline().addLast(new RelayHandler(1, ((Channel) o.clientChannel)));
                ((Channel) o.clientChannel).pipeline().addLast(new RelayHandler(1, ((Channel) o.remoteChannel)));
            } else {
                // A failed connect releases the relay's resources.
                o.releaseResources();
            }
        } catch (Exception e) {
            // Any exception while switching handlers also releases them.
            o.releaseResources();
        }
    }
}
