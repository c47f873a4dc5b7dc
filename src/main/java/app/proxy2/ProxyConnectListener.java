/*
 * Reacts to the outcome of a tunnel connect for a client channel and, on success, hands the
 * channel to the TunnelHandler relay by putting it in the pipeline in place of the ProxyHandler.
 * Mode 0 covers HTTP PendingRequests: a TUNNEL request gets the established line, while a WEB
 * request has its rebuilt header and body pushed through the relay first. Mode 1 covers SOCKS4a
 * and SOCKS5 CONNECT requests and answers with a success or failure command response of the
 * matching version. Failures close the client channel.
 */
package app.proxy2;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.socksx.AbstractSocksMessage;
import io.netty.handler.codec.socksx.SocksMessage;
import io.netty.handler.codec.socksx.v4.DefaultSocks4CommandResponse;
import io.netty.handler.codec.socksx.v4.Socks4CommandStatus;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandResponse;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequest;
import io.netty.handler.codec.socksx.v5.Socks5CommandStatus;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;

import app.delegate.TunnelHandler;
import app.proxy3.PendingRequest;
import netutil.ChannelCloser;

/**
 * http 与 socks/x 请求的隧道连接监听
 */
public final class ProxyConnectListener implements FutureListener<Channel> {

    public final Channel channel;
    public final TunnelHandler relay;
    public final ChannelHandlerContext context;
    public final Object message;
    public final SimpleChannelInboundHandler handler;
    /**
     * 0 for the PendingRequest constructor, 1 for the SocksMessage constructor; operationComplete
     * casts message according to this value.
     */
    public final int mode;

    /**
     * http请求的listener
     */
    public ProxyConnectListener(ProxyHandler proxyHandler, PendingRequest request, Channel channel,  TunnelHandler relay, ChannelHandlerContext context) {
        this.mode = 0;
        this.handler = proxyHandler;
        this.message = request;
        this.channel = channel;
        this.relay = relay;
        this.context = context;
    }

    /**
     * socks/x CONNECT请求的listener
     */
    public ProxyConnectListener(ProxyHandler proxyHandler, Channel channel, SocksMessage socksRequest, TunnelHandler relay, ChannelHandlerContext context) {
        this.mode = 1;
        this.handler = proxyHandler;
        this.channel = channel;
        this.message = socksRequest;
        this.relay = relay;
        this.context = context;
    }

    @Override
    public final void operationComplete(Future<Channel> future) {
        switch (mode){
            case 0:
                if (future.isSuccess()) {
                    PendingRequest request = (PendingRequest)message;
                    if("TUNNEL".equals(request.method)) {
                        channel.writeAndFlush(Unpooled.wrappedBuffer((request.uri + " 200 Connection Established\r\n\r\n").getBytes()));
                    } else if("WEB".equals(request.method)) {
                        // The header text is forwarded before the body, so the relayed request
                        // keeps its original order.
                        relay.forwardData(Unpooled.wrappedBuffer(request.headerBuffer.toString().getBytes()));
                        relay.forwardData(request.body);
                    } else {
                        // A method other than TUNNEL or WEB ends here: the channel is closed and
                        // the pipeline is left unchanged.
                        ChannelCloser.close(channel);
                        return;
                    }
                    // Swapping handlers makes the client's further bytes reach the relay instead
                    // of being parsed as proxy requests again.
                    context.pipeline().remove((ProxyHandler)handler);
                    context.pipeline().addLast(relay);
                } else {
                    ChannelCloser.close(channel);
                }
                break;
            case 1:
                SocksMessage socksRequest = (SocksMessage)message;
                if (future.isSuccess()) {
                    AbstractSocksMessage response;
                    if (socksRequest instanceof Socks5CommandRequest) {
                        Socks5CommandRequest request5 = (Socks5CommandRequest)socksRequest;
                        // The reply echoes the address type, address and port from the client's
                        // request.
                        response = new DefaultSocks5CommandResponse(Socks5CommandStatus.SUCCESS,
                                request5.dstAddrType(), request5.dstAddr(), request5.dstPort());
                    } else {
                        // A SOCKS4a request names a host, not an IPv4 address: no address in the reply.
                        response = new DefaultSocks4CommandResponse(Socks4CommandStatus.SUCCESS);
                    }
                    channel.writeAndFlush(response);
                    // Unlike mode 0, the swap goes through the channel's own pipeline; the SOCKS
                    // reply is written before it, so it goes out ahead of relayed data.
                    channel.pipeline().remove(handler);
                    channel.pipeline().addLast(relay);
                } else {
                    AbstractSocksMessage response;
                    if (socksRequest instanceof Socks5CommandRequest) {
                        Socks5CommandRequest request5 = (Socks5CommandRequest)socksRequest;
                        // For SOCKS5 the failure reply carries only the requested address type,
                        // with no address or port.
                        response = new DefaultSocks5CommandResponse(Socks5CommandStatus.FAILURE,
                                request5.dstAddrType());
                    } else {
                        response = new DefaultSocks4CommandResponse(Socks4CommandStatus.REJECTED_OR_FAILED);
                    }
                    channel.writeAndFlush(response);
                    // The failure reply is written just before the channel is closed through
                    // ChannelCloser.
                    ChannelCloser.close(context.channel());
                }
                break;
        }
    }
}
