/*
 * Singleton HTTP proxy server. It builds a ProxyChannelInitializer that carries the shared byte
 * counter and the config's auth settings, binds it, and posts a state event once listening. When
 * the server channel closes, ChannelCloseListener type 1 posts a follow-up task to this server's
 * handler.
 */
package app.proxy;

import org.greenrobot.eventbus.EventBus;
import event.ServerStateEvent;
import app.proxy3.ProxyChannelInitializer;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import server.BaseServer;
import server.ProxyConfig;
import stats.ByteCounter;

import java.net.InetSocketAddress;

public final class HttpServer extends BaseServer {
    public static final HttpServer INSTANCE = new HttpServer();

    public static synchronized HttpServer getInstance() {
        return INSTANCE;
    }

    @Override
    public final String getName() {
        return "http";
    }

    @Override
    public final void start(ProxyConfig proxyConfig) {
        super.start(proxyConfig);
        this.group = new NioEventLoopGroup(4);
        // The byte counter survives restarts unless fromUserAction is set, so totals carry over.
        if (proxyConfig.fromUserAction || this.byteCounter == null)
            this.byteCounter = new ByteCounter(this);
        // Every accepted connection gets its pipeline from one shared initializer, so all clients
        // of this server count into the same ByteCounter and receive the same authConfig.
        ServerBootstrap serverBootstrap = new ServerBootstrap().channel(NioServerSocketChannel.class);
        ProxyChannelInitializer proxyChannelInitializer = new ProxyChannelInitializer();
        proxyChannelInitializer.byteCounter = this.byteCounter;
        proxyChannelInitializer.authConfig = proxyConfig.authConfig;
        this.bootstrap = serverBootstrap.childHandler(proxyChannelInitializer).group(this.group);
        if ("0.0.0.0".equals(proxyConfig.host))
            this.serverChannel = this.bootstrap.bind(proxyConfig.port).syncUninterruptibly().channel();
        else
            this.serverChannel = this.bootstrap.bind(new InetSocketAddress(proxyConfig.host, proxyConfig.port)).syncUninterruptibly().channel();
        this.serverChannel.closeFuture().addListener(new ChannelCloseListener(1, this));
        this.running = true;
        EventBus.getDefault().post(new ServerStateEvent(1, 1));
    }
}
