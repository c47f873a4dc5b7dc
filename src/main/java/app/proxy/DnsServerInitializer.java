/*
 * Prepares each accepted DNS connection: it tags the channel with a session holding its start
 * time, registers it with ProxyStateStore and adds a mode-0 RelayHandler.
 */
package app.proxy;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

public final class DnsServerInitializer extends ChannelInitializer {
    @Override
    public final void initChannel(Channel ch) {
        ch.attr(ChannelKeys.SESSION).set(new ChannelSession(System.currentTimeMillis(), "dns"));
        ProxyStateStore.getInstance().register(ch);
        // HandshakeListener mode 0 removes this handler by this exact name, so the two strings
        // must match.
        ch.pipeline().addLast("this-self-001", new RelayHandler(ch));
    }
}
