package app.proxy;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open client connections of every server, with their server type ("http", "socks5",
 * "shadow", "relay", "dns"). A connection leaves when it closes.
 */
public final class ProxyStateStore implements ChannelFutureListener {
    public static final ProxyStateStore INSTANCE = new ProxyStateStore();
    public final ConcurrentHashMap<Channel, String> channels = new ConcurrentHashMap<>();

    public static ProxyStateStore getInstance() {
        return INSTANCE;
    }

    /**
     * The channel's SESSION attribute must be set first.
     */
    public final void register(Channel ch) {
        channels.put(ch, ch.attr(ChannelKeys.SESSION).get().type);
        ch.closeFuture().addListener(this);
    }

    /**
     * Closes the connections of one server type, or all of them for "all".
     */
    public final void record(String type) {
        Iterator<Map.Entry<Channel, String>> iterator = channels.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Channel, String> entry = iterator.next();
            if ("all".equals(type) || type.equals(entry.getValue())) {
                entry.getKey().close();
                iterator.remove();
            }
        }
    }

    @Override
    public final void operationComplete(ChannelFuture future) {
        channels.remove(future.channel());
    }
}
