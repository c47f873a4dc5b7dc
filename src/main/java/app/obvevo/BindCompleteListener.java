package app.obvevo;

import app.net.PeerAddress;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

public final class BindCompleteListener implements ChannelFutureListener {
    public final UdpRelay relay;
    public final InetSocketAddress address;
    public final PeerAddress response;
    public final DatagramPacket packet;
    public BindCompleteListener(UdpRelay relayHandler, InetSocketAddress senderAddress, PeerAddress targetAddress, DatagramPacket pkt) {
        this.relay = relayHandler;
        this.address = senderAddress;
        this.response = targetAddress;
        this.packet = pkt;
    }

    @Override
    public final void operationComplete(ChannelFuture f) {
        if (f.isSuccess()) {
            f.channel().attr(UdpRelay.senderKey).set(address);
            f.channel().attr(UdpRelay.addressKey).set(response);
            int key = UdpRelay.computeChannelKey(address, response);
            UdpRelay.channelCache.put(key, f.channel());
            f.channel().writeAndFlush(new DatagramPacket(this.packet.content(),
                    response.getSocketAddress()));
        }
    }
}
