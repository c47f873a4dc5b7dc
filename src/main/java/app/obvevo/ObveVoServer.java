/*
 * Starts and stops the UDP listener on the configured SOCKS port. startServer builds a Netty
 * Bootstrap on a four-thread NIO group and wires a UdpServerHandler to a new forwarder, relay,
 * byte counter and config. It then binds and blocks until the bind completes. stopServer clears
 * the static fields and empties both the relay channel cache and the session pool cache before
 * closing the old channel and group.
 */
package app.obvevo;

import android.util.Log;

import app.delegate.SessionPool;

import insets.ToolbarInsetsHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import relay.socks.ServerCloseListener;

import server.ProxyConfig;

import stats.ByteCounter;

/**
 * The second SOCKS5 UDP listener, on the SOCKS port.
 */
public abstract class ObveVoServer {
    public static NioEventLoopGroup workerGroup;
    public static Channel serverChannel;

    public static synchronized void startServer(ByteCounter byteCounter, ProxyConfig proxyConfig) {
        Log.e("SocksUDPServer2", "start");
        if (serverChannel != null) return;
        workerGroup = new NioEventLoopGroup(4);
        // 2. 配置UDP服务端
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(workerGroup)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(5000))
                .option(ChannelOption.SO_BROADCAST, true);
        // 3. 添加UDP处理器（处理外部SOCKS数据包）
        ToolbarInsetsHandler forwarder = new ToolbarInsetsHandler();
        UdpRelay relay = new UdpRelay();
        // Kind 1 sends this handler through the default branches of UdpServerHandler, which log
        // exceptions under the SocksUDPServer2 tag.
        UdpServerHandler handler = new UdpServerHandler(1);
        handler.forwarder = forwarder;
        handler.relay = relay;
        handler.byteCounter = byteCounter;
        handler.proxyConfig = proxyConfig;
        bootstrap.handler(handler);

        // 4. 绑定本地端口
        bootstrap.bind(proxyConfig.port).addListener(new ServerCloseListener(4)).syncUninterruptibly();

    }

    public static synchronized void stopServer() {
        Log.e("SocksUDPServer2", "stop");
        // The old channel and group are read first so they can still be closed after the static
        // fields are cleared; the nested block takes the class monitor this static synchronized
        // method already holds, which Java allows.
        Channel oldServerChannel = serverChannel;
        NioEventLoopGroup oldWorkerGroup = workerGroup;
        synchronized (ObveVoServer.class) {
            serverChannel = null;
            workerGroup = null;
        }
        UdpRelay.channelCache.evictAll();
        SessionPool.instance.cache.evictAll();
        if (oldServerChannel != null) {
            // Close and shutdown sit in separate try blocks, so a failure closing the channel
            // still lets the group shut down.
            try {
                oldServerChannel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldWorkerGroup != null) {
            try {
                oldWorkerGroup.shutdownGracefully();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
