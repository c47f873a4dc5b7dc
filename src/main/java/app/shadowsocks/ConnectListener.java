/*
 * Completes a pending outbound connection for a ForwardingHandler. On success it records the
 * remote channel, writes out messages queued while connecting, removes the owner from the client
 * pipeline and joins the two channels with a RelayHandler on each side. On failure, or if any of
 * these steps throws, the owner's resources are released.
 */
package app.shadowsocks;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import app.proxy.RelayHandler;
import relay.socks.ForwardingHandler;

import java.util.ArrayList;

public final class ConnectListener implements ChannelFutureListener {
    public final ForwardingHandler owner;

    public ConnectListener(ForwardingHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void operationComplete(final ChannelFuture future) {
        try {
            if (future.isSuccess()) {
                owner.remoteChannel = future.channel();
                if (owner.pending != null) {
                    // flush what arrived while connecting
                    for (Object msg : (ArrayList) owner.pending) {
                        ((Channel) owner.remoteChannel).writeAndFlush(msg);
                    }
                    // Setting pending to null marks the queue as drained, after its messages have
                    // been written to the remote channel.
                    owner.pending = null;
                }
                ((Channel) owner.clientChannel).pipeline().remove(owner);
                ((Channel) owner.remoteChannel).pipeline().addLast(new RelayHandler(1, ((Channel) owner.clientChannel)));
                ((Channel) owner.clientChannel).pipeline().addLast(new RelayHandler(1, ((Channel) owner.remoteChannel)));
            } else {
                owner.releaseResources();
            }
        } catch (Exception e) {
            owner.releaseResources();
        }
    }
}
