/*
 * Starts the SOCKS5 proxy singleton, which has three parts: a TCP listener whose pipeline comes
 * from SocksChannelInitializer with the config's auth settings, one shared UDP socket built under
 * a class lock, and the ObveVoServer companion service. All three receive the same ByteCounter,
 * which is replaced only on a user-initiated start or when none exists. Every host, port and
 * option here is read from the proxyConfig argument.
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
import relay.socks.ServerCloseListener;
import server.BaseServer;
import server.ProxyConfig;
import event.ServerStateEvent;
import app.obvevo.SocksChannelInitializer;
import app.obvevo.ObveVoServer;
import app.obvevo.UdpRelay;
import app.obvevo.UdpServerHandler;
import insets.ToolbarInsetsHandler;
import app.obvevo.UdpServer;

public final class Socks5Server extends BaseServer {
    public static final Socks5Server instance = new Socks5Server();

    public static synchronized Socks5Server getInstance() {
        return instance;
    }

    @Override
    public final String getName() {
        return "socks5";
    }

    @Override
    public final void start(ProxyConfig proxyConfig) {
        super.start(proxyConfig);
        this.group = new NioEventLoopGroup(4);
        if (proxyConfig.fromUserAction || this.byteCounter == null) {
            this.byteCounter = new ByteCounter(this);
        }
        ServerBootstrap serverBootstrap = new ServerBootstrap().channel(NioServerSocketChannel.class);
        SocksChannelInitializer initializer = new SocksChannelInitializer();
        initializer.byteCounter = this.byteCounter;
        initializer.authConfig = proxyConfig.authConfig;
        this.bootstrap = serverBootstrap.childHandler(initializer).group(this.group);
        if ("0.0.0.0".equals(proxyConfig.host)) {
            this.serverChannel = this.bootstrap.bind(proxyConfig.port).syncUninterruptibly().channel();
        } else {
            this.serverChannel = this.bootstrap.bind(new InetSocketAddress(proxyConfig.host, proxyConfig.port)).syncUninterruptibly().channel();
        }
        this.serverChannel.closeFuture().addListener(new ChannelCloseListener(2, this));
        // Reached only after the TCP bind succeeded, since a failed syncUninterruptibly throws out
        // of start.
        this.running = true;
        ByteCounter counter = this.byteCounter;
        // The class lock keeps racing starts from building the shared UDP server twice; it is
        // built only while UdpServer.channel is null.
        synchronized (UdpServer.class) {
            Log.e("UDPServer", "start");
            if (UdpServer.channel == null) {
                UdpServer.eventLoopGroup = new NioEventLoopGroup(4);
                Bootstrap udpBootstrap = new Bootstrap().group(UdpServer.eventLoopGroup).channel(NioDatagramChannel.class).option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(5000)).option(ChannelOption.SO_BROADCAST, Boolean.TRUE);
                ToolbarInsetsHandler forwarder = new ToolbarInsetsHandler();
                UdpRelay relay = new UdpRelay();
                UdpServerHandler udpHandler = new UdpServerHandler(0);
                udpHandler.forwarder = forwarder;
                udpHandler.relay = relay;
                udpHandler.byteCounter = counter;
                udpHandler.proxyConfig = proxyConfig;
                // bind(0) lets the OS pick a free ephemeral port, so this UDP socket does not
                // listen on the configured port.
                udpBootstrap.handler(udpHandler).bind(0).addListener(new ServerCloseListener(2)).syncUninterruptibly();
            }
        }
        // Failures here are only printed, so the TCP and UDP listeners stay up and the state event
        // below is still posted.
        try {
            ObveVoServer.startServer(this.byteCounter, proxyConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(new ServerStateEvent(2, 1));
    }
}
