/*
 * Completes UdpRelay's creation of an outbound datagram channel. Once the bind succeeds, it
 * records the client sender and target as channel attributes and caches the channel under the key
 * UdpRelay.handlePacket looks up. It then sends the held packet's payload to the target.
 */
package app.obvevo;

import app.net.PeerAddress;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

public final class BindCompleteListener implements ChannelFutureListener {
    public final UdpRelay relay;
    public final InetSocketAddress address;
    public final PeerAddress target;
    public final DatagramPacket packet;
    public BindCompleteListener(UdpRelay relayHandler, InetSocketAddress senderAddress, PeerAddress targetAddress, DatagramPacket pkt) {
        this.relay = relayHandler;
        this.address = senderAddress;
        this.target = targetAddress;
        this.packet = pkt;
    }

    @Override
    public final void operationComplete(ChannelFuture future) {
        // If the bind fails, nothing is cached or sent, so the next packet for the same pair finds
        // no channel and binds again.
        if (future.isSuccess()) {
            future.channel().attr(UdpRelay.senderKey).set(address);
            future.channel().attr(UdpRelay.addressKey).set(target);
            int key = UdpRelay.computeChannelKey(address, target);
            UdpRelay.channelCache.put(key, future.channel());
            future.channel().writeAndFlush(new DatagramPacket(this.packet.content(),
                    target.getSocketAddress()));
        }
    }
}
