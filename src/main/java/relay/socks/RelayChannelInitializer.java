/*
 * Prepares each accepted relay channel. It tags the channel with the auth config and a session
 * stamped with the accept time, registers it with ProxyStateStore, and adds a traffic counter
 * named "FLOW". It then adds one forwarding handler: MultiplexRelayHandler when a delegate value
 * exists and passShare is set, otherwise PendingRelayHandler. All channels share this one config.
 */
package relay.socks;

import stats.ByteCounter;

import app.delegate.DelegateAdapter;
import app.net.TrafficCounterHandler;
import app.proxy.ChannelKeys;
import app.proxy.ChannelSession;
import app.proxy.ProxyStateStore;
import app.proxy2.MultiplexRelayHandler;

import server.ProxyConfig;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.ArrayList;

/**
 * Sets up each accepted relay channel. config and byteCounter must be set before any channel is
 * registered.
 */
public final class RelayChannelInitializer extends ChannelInitializer {
    public ProxyConfig config;
    public ByteCounter byteCounter;

    @Override
    public final void initChannel(Channel ch) {
        ch.attr(ChannelKeys.AUTH_CONFIG).set(config.authConfig);
        long now = System.currentTimeMillis();
        ch.attr(ChannelKeys.SESSION).set(new ChannelSession(now, "relay"));
        ProxyStateStore.getInstance().register(ch);
        ChannelPipeline pipeline = ch.pipeline();
        // Added before the forwarding handler, so the counter sees inbound bytes first.
        pipeline.addLast("FLOW", new TrafficCounterHandler(byteCounter));
        SimpleChannelInboundHandler handler;
        DelegateAdapter adapter = DelegateAdapter.getInstance();
        // Unlike the UDP path in ForwardingHandler, only passShare is checked here, not the
        // sharing flag.
        if (adapter.hasValue() && config.passShare) {
            MultiplexRelayHandler multiplexHandler = new MultiplexRelayHandler(0);
            multiplexHandler.config = config;
            handler = multiplexHandler;
        } else {
            PendingRelayHandler pendingHandler = new PendingRelayHandler();
            // Each channel gets its own list, so buffered data never mixes between connections.
            pendingHandler.pending = new ArrayList();
            pendingHandler.target = config;
            handler = pendingHandler;
        }
        pipeline.addLast(handler);
    }
}
