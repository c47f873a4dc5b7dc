/*
 * Starts the relay proxy as a process-wide singleton, made of a TCP listener whose per-connection
 * pipeline comes from RelayChannelInitializer plus one shared UDP relay socket. start calls the
 * base start before anything reads this.config. It then creates a four-thread event loop and keeps
 * the previous ByteCounter unless the start came from a user action or none exists yet. Next it
 * binds TCP synchronously and marks the server running, then builds the UDP side under a class
 * lock and finally posts a state event on the default EventBus. The TCP initializer and the UDP
 * ForwardingHandler get the same ByteCounter, so traffic on both paths lands in one tally.
 */
package app.proxy;

import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;

import org.greenrobot.eventbus.EventBus;
import stats.ByteCounter;
import app.relay.RelayContext;
import relay.socks.RelayChannelInitializer;
import relay.socks.ForwardingHandler;
import relay.socks.RelayUdpServer;
import relay.socks.ServerCloseListener;
import relay.socks.UdpRelaySession;
import server.BaseServer;
import server.ProxyConfig;
import event.ServerStateEvent;

public final class RelayServer extends BaseServer {
    /**
     * Eagerly created single instance that every caller of getInstance receives.
     */
    public static final RelayServer instance = new RelayServer();

    public static synchronized RelayServer getInstance() {
        return instance;
    }

    @Override
    public final String getName() {
        return "relay";
    }

    @Override
    public final void start(ProxyConfig proxyConfig) {
        super.start(proxyConfig);
        this.group = new NioEventLoopGroup(4);
        // fromUserAction, host and port are read from this.config, while the UDP setup below uses
        // proxyConfig directly.
        if (this.config.fromUserAction || this.byteCounter == null) {
            this.byteCounter = new ByteCounter(this);
        }
        ServerBootstrap serverBootstrap = new ServerBootstrap().channel(NioServerSocketChannel.class);
        RelayChannelInitializer initializer = new RelayChannelInitializer();
        initializer.byteCounter = this.byteCounter;
        initializer.config = this.config;
        this.bootstrap = serverBootstrap.childHandler(initializer).group(this.group);
        if ("0.0.0.0".equals(this.config.host)) {
            this.serverChannel = this.bootstrap.bind(this.config.port).syncUninterruptibly().channel();
        } else {
            this.serverChannel = this.bootstrap.bind(new InetSocketAddress(this.config.host, this.config.port)).syncUninterruptibly().channel();
        }
        this.serverChannel.closeFuture().addListener(new ChannelCloseListener(3, this));
        // Set only after the synchronous bind has returned; a failed bind makes
        // syncUninterruptibly throw out of start before this line.
        this.running = true;
        // Captured before the lock so the UDP handler gets the counter chosen above.
        ByteCounter counter = this.byteCounter;
        // The class lock keeps the UDP relay single; it is built only while
        // RelayUdpServer.channel is null.
        synchronized (RelayUdpServer.class) {
            Log.e("RelayUDPServer", "start");
            if (RelayUdpServer.channel == null) {
                RelayUdpServer.eventLoopGroup = new NioEventLoopGroup(4);
                Bootstrap udpBootstrap = new Bootstrap().group(RelayUdpServer.eventLoopGroup).channel(NioDatagramChannel.class).option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(5000)).option(ChannelOption.SO_BROADCAST, Boolean.TRUE);
                RelayContext context = new RelayContext();
                context.config = proxyConfig;
                UdpRelaySession session = new UdpRelaySession();
                session.group = new NioEventLoopGroup();
                session.config = proxyConfig;
                ForwardingHandler relayHandler = new ForwardingHandler(0);
                relayHandler.clientChannel = context;
                relayHandler.remoteChannel = session;
                relayHandler.bootstrap = counter;
                relayHandler.pending = proxyConfig;
                // The UDP socket takes the same port number as proxyConfig.port but binds on all
                // interfaces whatever the host, and syncUninterruptibly makes start wait for this
                // bind.
                udpBootstrap.handler(relayHandler).bind(proxyConfig.port).addListener(new ServerCloseListener(0)).syncUninterruptibly();
            }
        }
        // Posted last, after both the TCP listener and any new UDP socket are bound.
        EventBus.getDefault().post(new ServerStateEvent(5, 1));
    }
}
