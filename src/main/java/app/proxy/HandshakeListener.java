/*
 * Reacts to a finished connect or tunnel-setup future; mode picks the reaction, and handler, data
 * and extra hold what that reaction casts them to. Modes 0 and 1 finish a TunnelHandler setup. On
 * success they pass buffered input into the tunnel and put the tunnel in place of the waiting
 * handler; on failure they close the client. Mode 2 writes the first payload to a newly connected
 * channel and leaves the remaining bytes to ChainCloseListener mode 2. The default mode answers a
 * SOCKS4 or SOCKS5 command and, on success, leaves the pipeline swap to ChainCloseListener mode 3.
 */
package app.proxy;

import app.delegate.TunnelHandler;
import app.proxy2.MultiplexRelayHandler;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundInvoker;
import io.netty.handler.codec.socksx.AbstractSocksMessage;
import io.netty.handler.codec.socksx.SocksMessage;
import io.netty.handler.codec.socksx.v4.DefaultSocks4CommandResponse;
import io.netty.handler.codec.socksx.v4.Socks4CommandStatus;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandResponse;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequest;
import io.netty.handler.codec.socksx.v5.Socks5CommandStatus;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;
import netutil.ChannelCloser;

import java.util.Iterator;

public final class HandshakeListener implements FutureListener {
    public final int mode;
    public final ChannelInboundHandlerAdapter handler;
    public final Object data;
    public final Object extra;

    public HandshakeListener(ChannelInboundHandlerAdapter handler, Object data, Object extra, int mode) {
        this.mode = mode;
        this.handler = handler;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void operationComplete(Future future) {
        switch (this.mode) {
            case 0:
                RelayHandler relayHandler = (RelayHandler) this.handler;
                TunnelHandler tunnel = (TunnelHandler) this.data;
                if (future.isSuccess()) {
                    // extra is the message whose read started the tunnel request. It is forwarded
                    // first, and then the mode-0 RelayHandler named this-self-001 is replaced by
                    // the tunnel so later reads go straight to the tunnel.
                    tunnel.forwardData((ByteBuf) this.extra);
                    ((Channel) relayHandler.channel).pipeline().remove("this-self-001");
                    ((Channel) relayHandler.channel).pipeline().addLast(tunnel);
                } else {
                    ChannelCloser.close((Channel) relayHandler.channel);
                }
                return;
            case 1:
                MultiplexRelayHandler accHandler = (MultiplexRelayHandler) this.handler;
                TunnelHandler tunneler = (TunnelHandler) this.data;
                Channel targetChannel = (Channel) this.extra;
                if (future.isSuccess()) {
                    // Buffers the MultiplexRelayHandler held during setup are forwarded in list
                    // order. The list is cleared afterwards so it keeps no references to buffers
                    // already handed on.
                    Iterator it = accHandler.pending.iterator();
                    while (it.hasNext())
                        tunneler.forwardData((ByteBuf) it.next());
                    accHandler.pending.clear();
                    targetChannel.pipeline().remove(accHandler);
                    targetChannel.pipeline().addLast(tunneler);
                } else {
                    ChannelCloser.close(targetChannel);
                }
                return;
            case 2:
                if (future.isSuccess()) {
                    // On success getNow returns the connected channel, and data is the first
                    // payload. Once its write completes, ChainCloseListener mode 2 drains the rest
                    // of the pending bytes.
                    Channel forwardChannel = (Channel) future.getNow();
                    forwardChannel.writeAndFlush((ByteBuf) this.data).addListener(new ChainCloseListener(2, this, forwardChannel));
                } else {
                    // Here extra is the client channel; it is closed because no forward channel
                    // exists.
                    ChannelCloser.close((Channel) this.extra);
                }
                return;
            default:
                // getNow yields null when the connect failed, so out is used only on the success
                // path.
                Channel out = (Channel) future.getNow();
                boolean connectSucceeded = future.isSuccess();
                SocksMessage socksCommandMessage = (SocksMessage) this.extra;
                ChannelHandlerContext clientContext = (ChannelHandlerContext) this.data;
                if (connectSucceeded) {
                    ChannelOutboundInvoker invoker = clientContext.channel();
                    AbstractSocksMessage response;
                    if (socksCommandMessage instanceof Socks5CommandRequest) {
                        Socks5CommandRequest request = (Socks5CommandRequest) socksCommandMessage;
                        response = new DefaultSocks5CommandResponse(Socks5CommandStatus.SUCCESS,
                                request.dstAddrType(), request.dstAddr(), request.dstPort());
                    } else {
                        // Any command that is not SOCKS5 is SOCKS4. A SOCKS4a request names a host,
                        // not an IPv4 address, so the reply carries none (clients ignore it).
                        response = new DefaultSocks4CommandResponse(Socks4CommandStatus.SUCCESS);
                    }
                    // The pipeline swap waits for this reply's write to finish, so the reply goes
                    // out before ChainCloseListener mode 3 removes the SOCKS handler and starts
                    // relaying.
                    invoker.writeAndFlush(response).addListener(new ChainCloseListener(3, this, out));
                } else {
                    ChannelOutboundInvoker invoker = clientContext.channel();
                    AbstractSocksMessage response;
                    if (socksCommandMessage instanceof Socks5CommandRequest) {
                        Socks5CommandRequest request = (Socks5CommandRequest) socksCommandMessage;
                        // The failure reply echoes only the request's address type, with no bound
                        // address and port 0.
                        response = new DefaultSocks5CommandResponse(Socks5CommandStatus.FAILURE,
                                request.dstAddrType());
                    } else {
                        response = new DefaultSocks4CommandResponse(Socks4CommandStatus.REJECTED_OR_FAILED);
                    }
                    invoker.writeAndFlush(response);
                    // The client channel is closed right after the failure reply is queued, which
                    // ends the connection on any failed connect.
                    ChannelCloser.close(clientContext.channel());
                }
                return;
        }
    }
}
