/*
 * Relays client UDP datagrams through one outbound datagram channel per sender and target pair.
 * handlePacket parses the target, looks up a cached channel by a hash of sender and target, and
 * either writes through it or binds a new channel on a system-chosen port. In the second case,
 * BindCompleteListener caches the channel and sends the packet. The keys and cache are static and
 * shared; the event loop group is per instance.
 */
package app.obvevo;

import android.util.Log;

import app.delegate.BoundedCache;
import app.net.PeerAddress;

import codec.AddressParser;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;

// 处理通道
public final class UdpRelay {
    // 放入netty的attribute
    public static final AttributeKey<InetSocketAddress> senderKey = AttributeKey.valueOf("sender");
    public static final AttributeKey<PeerAddress> addressKey = AttributeKey.valueOf("address");
    public static final BoundedCache channelCache = new BoundedCache(100, 2);
    public final NioEventLoopGroup group = new NioEventLoopGroup();

    public static int computeChannelKey(InetSocketAddress sender, PeerAddress address) {
        String canonicalKey = sender.getAddress().getHostAddress() + ":" + sender.getPort() + "->" + address.toString();
        return canonicalKey.hashCode();
    }

    public final void handlePacket(ChannelHandlerContext context, DatagramPacket packet) {
        InetSocketAddress sender = packet.sender();
        PeerAddress address = AddressParser.parse(packet.content());
        // 生成复合key
        int keyHash = computeChannelKey(sender, address);
        // 缓存通道
        Channel existing = (Channel) channelCache.get(keyHash);
        // An inactive cached channel is not reused; the new bind's listener overwrites its cache
        // entry with the fresh channel.
        if (existing != null && existing.isActive()) {
            // 使用缓存通道转发
            existing.writeAndFlush(new DatagramPacket(packet.retain().content(), address.getSocketAddress()));
        } else {
            // 创建新通道（带地址信息）; the listener writes the packet, maybe before sync returns
            packet.retain(); // 避免释放
            new Bootstrap()
                    .group(group)
                    .channel(NioDatagramChannel.class)
                    .option(ChannelOption.RCVBUF_ALLOCATOR, new
                            FixedRecvByteBufAllocator(5000))
                    .handler(new ServerChannelInitializer(this, context))
                    .bind(0).addListener(new BindCompleteListener(this ,sender, address ,packet)) // 动态分配socket
                    .syncUninterruptibly().channel();
            Log.d("xsp", "create finish");
        }
    }
}
