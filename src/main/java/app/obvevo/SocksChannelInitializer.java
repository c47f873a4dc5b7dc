/*
 * Prepares each new SOCKS connection. It attaches the shared auth config and a fresh session
 * stamped with the current time and "socks5", then registers the channel with ProxyStateStore.
 * Finally it appends a traffic counter, a SOCKS version detector and ProxyHandler in that order,
 * so bytes are counted before any SOCKS decoding.
 */
package app.obvevo;

import app.net.TrafficCounterHandler;

import app.proxy.AuthConfig;
import app.proxy.ChannelKeys;
import app.proxy.ChannelSession;
import app.proxy.ProxyStateStore;

import app.proxy2.ProxyHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.socksx.SocksPortUnificationServerHandler;

import stats.ByteCounter;

public final class SocksChannelInitializer extends ChannelInitializer<Channel> {
    /**
     * Both fields are read for every new channel, so they must be set before the first connection
     * is initialised.
     */
    public AuthConfig authConfig;
    public ByteCounter byteCounter;

    @Override
    public final void initChannel(Channel ch) {
        // 获取SocketChannel以便设置属性
        SocketChannel socketChannel = (SocketChannel) ch;
        // 将认证器绑定到连接
        socketChannel.attr(ChannelKeys.AUTH_CONFIG).set(authConfig);
        // 创建并绑定会话到连接
        ChannelSession session = new ChannelSession(System.currentTimeMillis(), "socks5");
        socketChannel.attr(ChannelKeys.SESSION).set(session);
        // 注册连接到状态存储
        ProxyStateStore.getInstance().register(socketChannel);
        // 设置处理流水线
        socketChannel.pipeline().addLast(
                new TrafficCounterHandler(byteCounter),
                new SocksPortUnificationServerHandler(),
                new ProxyHandler(2)
        );
    }
}
