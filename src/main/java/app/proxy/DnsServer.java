/*
 * Singleton TCP server named dns that binds the configured port and hands each accepted connection
 * to DnsServerInitializer.
 */
package app.proxy;

import org.greenrobot.eventbus.EventBus;
import event.ServerStateEvent;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import server.BaseServer;
import server.ProxyConfig;

public final class DnsServer extends BaseServer {
    public static final DnsServer INSTANCE = new DnsServer();

    @Override
    public final String getName() {
        return "dns";
    }

    @Override
    public final void start(ProxyConfig proxyConfig) {
        super.start(proxyConfig);
        this.group = new NioEventLoopGroup(4);
        // group is given a single argument, so one four-thread group both accepts connections and
        // serves the accepted child channels.
        this.bootstrap = new ServerBootstrap().channel(NioServerSocketChannel.class).childHandler(new DnsServerInitializer()).group(this.group);
        // Binding by port alone listens on every local address. syncUninterruptibly blocks until
        // the bind finishes and throws if it fails, so running is set only after a successful
        // bind.
        this.serverChannel = this.bootstrap.bind(proxyConfig.port).syncUninterruptibly().channel();
        this.serverChannel.closeFuture().addListener(new ChannelCloseListener(0, this));
        this.running = true;
        EventBus.getDefault().post(new ServerStateEvent(4, 1));
    }
}
