/*
 * Inbound handler of the UDP listener. On activation it puts a TrafficCounterHandler at the head
 * of the pipeline. Each datagram then goes to ToolbarInsetsHandler.forwardPacket when
 * DelegateAdapter holds a value and sharing is on, and to UdpRelay.handlePacket otherwise. Kind 0
 * and every other kind do identical work and differ only in the log tag used for exceptions.
 */
package app.obvevo;

import android.util.Log;

import app.delegate.DelegateAdapter;

import app.net.TrafficCounterHandler;

import insets.ToolbarInsetsHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import server.ProxyConfig;

import stats.ByteCounter;

public final class UdpServerHandler extends SimpleChannelInboundHandler<DatagramPacket> {
    /**
     * These four fields are assigned by ObveVoServer right after construction, before the handler
     * is given to the bootstrap.
     */
    public ToolbarInsetsHandler forwarder;
    public UdpRelay relay;
    public ByteCounter byteCounter;
    public ProxyConfig proxyConfig;
    public final int kind;

    public UdpServerHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void channelActive(final ChannelHandlerContext ctx) throws Exception {
        switch (kind) {
            case 0:
                {
                    // The event is passed on first, then the counter is added at the head of the
                    // pipeline, so it sees each inbound datagram before channelRead0 does.
                    super.channelActive(ctx);
                    final Channel channel = ctx.channel();
                    channel.pipeline().addFirst(new TrafficCounterHandler(byteCounter));
                    return;
                }
            default:
                {
                    super.channelActive(ctx);
                    final Channel channel = ctx.channel();
                    channel.pipeline().addFirst(new TrafficCounterHandler(byteCounter));
                    return;
                }
        }
    }

    @Override
    public final void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) {
        switch (kind) {
            case 0:
                {
                    // 0. 检查是否有转发逻辑
                    DelegateAdapter adapter = DelegateAdapter.getInstance();
                    // Both conditions must hold to forward: with a delegate present but sharing
                    // false, the packet still goes to the relay.
                    if (adapter.hasValue() && proxyConfig.sharing) {
                        ToolbarInsetsHandler.forwardPacket(ctx, msg);
                    } else {
                        relay.handlePacket(ctx, msg);
                    }
                    return;
                }
            default:
                {
                    DelegateAdapter adapter = DelegateAdapter.getInstance();
                    if (adapter.hasValue() && proxyConfig.sharing) {
                        ToolbarInsetsHandler.forwardPacket(ctx, msg);
                    } else {
                        relay.handlePacket(ctx, msg);
                    }
                    return;
                }
        }
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        switch (kind) {
            case 0:
                {
                    Log.i("TAG", "异常");
                    // The exception is only logged and printed; it is not passed further down the
                    // pipeline, and the channel is not closed here.
                    cause.printStackTrace();
                    return;
                }
            default:
                {
                    Log.i("SocksUDPServer2", "异常");
                    cause.printStackTrace();
                    return;
                }
        }
    }
}
