/*
 * Runs the shadow proxy singleton: start binds a TCP listener and a UDP socket to the same host
 * and port, both handed the config's encryption method and password, and stop tears them down. The
 * TCP server uses separate boss and worker groups, while the UDP channel runs on the boss group
 * alone. Both bind futures are kept in futures so stop can close each channel, then shut down both
 * groups and null them so a later start creates fresh ones. The TCP and UDP close listeners share
 * one int array as a counter.
 */
package app.proxy;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import stats.ByteCounter;
import logging.Logger;
import netutil.ChannelCloser;
import server.BaseServer;
import server.ProxyConfig;
import event.ServerStateEvent;
import tasks.PendingTask;

public final class ShadowServer extends BaseServer {
    public static final ShadowServer instance;
    public NioEventLoopGroup workerGroup;
    public NioEventLoopGroup bossGroup;
    public ArrayList<ChannelFuture> futures;

    static {
        // The list is created before instance is assigned, so start and stop can use it on the
        // singleton without a null check.
        ShadowServer server = new ShadowServer();
        server.futures = new ArrayList<>();
        instance = server;
    }

    public static synchronized ShadowServer getInstance() {
        return instance;
    }

    @Override
    public final String getName() {
        return "shadow";
    }

    @Override
    public final void start(ProxyConfig proxyConfig) {
        super.start(proxyConfig);
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        String host = proxyConfig.host;
        int port = proxyConfig.port;
        String password = proxyConfig.password;
        String method = proxyConfig.encryption;
        int udpPort = proxyConfig.localPort;
        boolean reload = proxyConfig.fromUserAction;
        // shared between the TCP and UDP close listeners
        final int[] closeCounter = {0};
        final boolean verbose = proxyConfig.sharing;
        ServerBootstrap serverBootstrap = new ServerBootstrap();
        // A start from user action, or the first start of all, gets a fresh ByteCounter; otherwise
        // the old tally carries over.
        if (reload || this.byteCounter == null) {
            this.byteCounter = new ByteCounter(this);
        }
        // syncUninterruptibly throws if the bind fails, so in that case nothing is added to
        // futures and running is not set.
        ChannelFuture tcpFuture = serverBootstrap.group(this.bossGroup, this.workerGroup).channel(NioServerSocketChannel.class).option(ChannelOption.SO_BACKLOG, Integer.valueOf(5120)).option(ChannelOption.SO_RCVBUF, Integer.valueOf(32768)).childOption(ChannelOption.SO_KEEPALIVE, Boolean.TRUE).childOption(ChannelOption.TCP_NODELAY, Boolean.FALSE).childOption(ChannelOption.SO_LINGER, 1).childHandler(new TcpChannelInitializer(this, method, password)).bind(host, port).syncUninterruptibly();
        tcpFuture.channel().closeFuture().addListener(new TcpCloseListener(this, closeCounter));
        this.futures.add(tcpFuture);
        // The UDP socket binds to the very same host and port as TCP; udpPort, taken from
        // localPort, and the sharing flag only reach its initializer.
        ChannelFuture udpFuture = new Bootstrap().group(this.bossGroup).channel(NioDatagramChannel.class).option(ChannelOption.SO_BROADCAST, Boolean.TRUE).option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(5000)).handler(new UdpChannelInitializer(this, method, password, udpPort, verbose)).bind(host, port).syncUninterruptibly();
        udpFuture.channel().closeFuture().addListener(new ChainCloseListener(0, this, closeCounter));
        udpFuture.channel().attr(ChannelKeys.ACTIVE).set(Boolean.TRUE);
        this.futures.add(udpFuture);
        this.running = true;
        EventBus.getDefault().post(new ServerStateEvent(3, 1));
    }

    @Override
    public final void stop() {
        Logger.debug("stop %s", "shadow");
        // A scheduled pending task is removed from the handler first so it does not run during
        // teardown.
        PendingTask pendingTask = this.pendingTask;
        if (pendingTask != null) {
            this.handler.removeCallbacks(pendingTask);
        }
        for (ChannelFuture future : this.futures) {
            // Each close is wrapped so that one failing channel does not keep the rest from being
            // closed.
            try {
                ChannelCloser.close(future.channel());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared so a later stop does not close the same channels again.
        this.futures.clear();
        EventExecutorGroup boss = this.bossGroup;
        if (boss != null) {
            // shutdownGracefully returns at once; nulling the field keeps a second stop from
            // shutting the same group down twice.
            boss.shutdownGracefully();
            this.bossGroup = null;
        }
        EventExecutorGroup worker = this.workerGroup;
        if (worker != null) {
            worker.shutdownGracefully();
            this.workerGroup = null;
        }
    }
}
