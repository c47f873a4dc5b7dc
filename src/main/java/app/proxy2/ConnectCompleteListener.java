/*
 * Completes a pending tunnel once its connect future finishes, in one of two modes set by the
 * constructor. Mode 0 serves TrafficRelayHandler: the buffers it held while connecting are
 * forwarded through the TunnelHandler in arrival order, then that handler takes the relay
 * handler's place in the pipeline. Mode 1 serves a SocksProxyHandler with a PendingRequest: the
 * future's result is the outbound channel, and a ChainCloseListener then watches the write made
 * for the request. A failed future closes the client channel.
 */
package app.proxy2;

import app.proxy.ChainCloseListener;
import app.delegate.TunnelHandler;
import app.proxy3.PendingRequest;
import app.proxy3.SocksProxyHandler;
import netutil.ChannelCloser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;

import java.util.ArrayList;

/**
 * 代理请求监听处理类
 */
public final class ConnectCompleteListener implements FutureListener<Object> {

    public final Object request;
    public final Channel channel;
    public final ChannelHandlerContext context;
    public final SimpleChannelInboundHandler handler;
    /**
     * 0 when built with a TrafficRelayHandler and TunnelHandler, 1 when built with a
     * SocksProxyHandler and PendingRequest; operationComplete casts handler and request according
     * to this value.
     */
    public final int mode;

    /**
     * 缓存的数据在隧道建立后转发
     */
    public ConnectCompleteListener(TrafficRelayHandler rh,
                                   TunnelHandler request, ChannelHandlerContext context, Channel channel) {
        this.mode = 0;
        this.handler = rh;
        this.request = request;
        this.context = context;
        this.channel = channel;
    }

    /**
     * Socks请求连接代理
     */
    public ConnectCompleteListener(SocksProxyHandler shp, PendingRequest request, Channel channel, ChannelHandlerContext context) {
        this.mode = 1;
        this.handler = shp;
        this.request = request;
        this.channel = channel;
        this.context = context;
    }

    @Override
    public final void operationComplete(Future future) {
        switch (mode) {
            case 0:
                if (future.isSuccess()) {
                    TrafficRelayHandler rh = (TrafficRelayHandler)handler;
                    // The relay's state holds the list it filled while waiting; forwarding in list
                    // order keeps the bytes in the order the client sent them.
                    ArrayList<ByteBuf> msgCache = (ArrayList<ByteBuf>)rh.state;
                    for (ByteBuf buf : msgCache) {
                        ((TunnelHandler)request).forwardData(buf);
                    }
                    msgCache.clear();
                    // After the swap, later reads go to the tunnel handler instead of being added
                    // to the cache.
                    context.pipeline().remove(handler);
                    context.pipeline().addLast((TunnelHandler)request);
                } else {
                    ChannelCloser.close(channel);
                }
                break;
            case 1:
                // Read before the success check, and used only on the success path.
                Channel channel2 = (Channel)future.getNow();
                if (future.isSuccess()) {
                    PendingRequest request = (PendingRequest)this.request;
                    ChannelFuture promise;
                    if("TUNNEL".equals(request.method)) {
                        promise = channel.writeAndFlush(Unpooled.wrappedBuffer((request.uri + " 200 Connection Established\r\n\r\n").getBytes()));
                    } else if("WEB".equals(request.method)) {
                        // The rebuilt header is only written; the following writeAndFlush of the
                        // body sends both, header first.
                        channel2.write(Unpooled.wrappedBuffer(request.headerBuffer.toString().getBytes()));
                        promise = channel2.writeAndFlush(request.body);
                    } else {
                        ChannelCloser.close(channel);
                        return;
                    }
                    promise.addListener(new ChainCloseListener(1, this, channel2));
                } else {
                    ChannelCloser.close(channel);
                }
                break;
        }
    }
}
