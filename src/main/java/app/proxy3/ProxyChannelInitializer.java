/*
 * Prepares each accepted channel for the HTTP proxy. It stores the auth config and a new session
 * in channel attributes, registers the channel with ProxyStateStore, and then installs a traffic
 * counter followed by the proxy handler.
 */
package app.proxy3;

import app.net.TrafficCounterHandler;
import app.proxy.AuthConfig;
import app.proxy.ChannelKeys;
import app.proxy.ChannelSession;
import app.proxy.ProxyStateStore;
import app.proxy2.HttpProxyInboundHandler;
import stats.ByteCounter;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

public final class ProxyChannelInitializer extends ChannelInitializer {
   public ByteCounter byteCounter;
   public AuthConfig authConfig;

   @Override
   public final void initChannel(Channel ch) {
      // Attributes and registration happen before any handler is added, so handlers can read them
      // on the first event.
      ch.attr(ChannelKeys.AUTH_CONFIG).set(this.authConfig);
      ch.attr(ChannelKeys.SESSION).set(new ChannelSession(System.currentTimeMillis(), "http"));
      ProxyStateStore.getInstance().register(ch);
      ChannelPipeline pipeline = ch.pipeline();
      TrafficCounterHandler counterHandler = new TrafficCounterHandler(this.byteCounter);
      // The "FLOW" name is the anchor that OutboundWriter later inserts its relay handler after.
      pipeline.addLast("FLOW", counterHandler);
      HttpProxyInboundHandler proxyHandler = new HttpProxyInboundHandler(1);
      pipeline.addLast(proxyHandler);
   }
}
