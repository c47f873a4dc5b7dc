/*
 * Idle-timeout handler whose constructor picks one of three reactions. The first two fire after
 * 120 units with neither reads nor writes, and the third after the given all-idle time. When Netty
 * builds the idle event, the handler first acts on its owner: it closes a socket channel, calls
 * onIdle on a TimeoutInitializer's owner, or drops a UDP mapping. It then still returns the normal
 * event, so the event travels on down the pipeline.
 */
package app.proxy;

import io.netty.channel.Channel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import app.shadowsocks.TimeoutInitializer;
import app.shadowsocks.UdpChannelMap;
import app.shadowsocks.UdpProxyInitializer;
import netutil.ChannelCloser;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

public final class IdleHandler extends IdleStateHandler {
    public final int mode;
    public final Object owner;

    public IdleHandler(TimeUnit timeUnit, NioSocketChannel nioSocketChannel) {
        super(0, 0, 120, timeUnit);
        this.mode = 0;
        this.owner = nioSocketChannel;
    }

    public IdleHandler(TimeoutInitializer timeoutInitializer, TimeUnit timeUnit) {
        super(0, 0, 120, timeUnit);
        this.mode = 1;
        this.owner = timeoutInitializer;
    }

    public IdleHandler(UdpProxyInitializer proxyInitializer, long timeReadIdle, TimeUnit timeUnit) {
        super(0, 0, timeReadIdle, timeUnit);
        this.mode = 2;
        this.owner = proxyInitializer;
    }

    @Override
    public final IdleStateEvent newIdleStateEvent(IdleState idleState, boolean first) {
        switch (this.mode) {
            case 0:
                ChannelCloser.close((NioSocketChannel) this.owner);
                return super.newIdleStateEvent(idleState, first);
            case 1:
                ((TimeoutInitializer) this.owner).owner.onIdle();
                return super.newIdleStateEvent(idleState, first);
            default:
                InetSocketAddress inetSocketAddress = ((UdpProxyInitializer) this.owner).source;
                // The entry for this source address is removed from the shared map and that same
                // channel is closed, so the map stops pointing at a closed channel.
                ChannelCloser.close((Channel) UdpChannelMap.CHANNELS.remove(inetSocketAddress));
                return super.newIdleStateEvent(idleState, first);
        }
    }
}
