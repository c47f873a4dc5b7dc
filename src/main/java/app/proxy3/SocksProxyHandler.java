/*
 * Opens an outbound TCP connection for each inbound request and bridges it back to the client
 * channel. Mode 0 takes a PendingRequest from the HTTP path; other modes take a SOCKS4 or SOCKS5
 * command request. In both cases the outbound channel gets a RelayHandler holding a promise, and a
 * listener on that promise finishes the handshake with the client. A separate listener on the
 * connect future handles connection failure.
 */
package app.proxy3;

import netutil.ChannelCloser;
import app.proxy.HandshakeListener;
import app.proxy.RelayHandler;
import app.proxy2.ConnectCompleteListener;
import relay.socks.ConnectResultListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoop;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.socksx.SocksMessage;
import io.netty.handler.codec.socksx.v4.Socks4CommandRequest;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequest;
import io.netty.util.concurrent.Promise;

public final class SocksProxyHandler extends SimpleChannelInboundHandler {
   // 0 handles a PendingRequest from the HTTP side, any other value a SOCKS command request
   public final int mode;
   /**
    * One Bootstrap is reused and reconfigured on every read; each connect call uses the settings
    * set just before it.
    */
   public final Bootstrap bootstrap;

   public SocksProxyHandler(int mode) {
      this.mode = mode;
      this.bootstrap = new Bootstrap();
   }

   @Override
   public void channelRead0(ChannelHandlerContext context, Object msg) {
      switch (this.mode) {
         case 0: {
            PendingRequest request = (PendingRequest)msg;
            // The promise is handed to the outbound channel's RelayHandler, and
            // ConnectCompleteListener acts on the client channel when the promise completes.
            Promise promise = context.executor().newPromise();
            Channel channel = context.channel();
            promise.addListener(new ConnectCompleteListener(this, request, channel, context));
            // The outbound channel uses the inbound channel's event loop, so both sides' callbacks
            // run on the same thread.
            EventLoop loop = channel.eventLoop();
            Bootstrap bootstrap = this.bootstrap;
            // Connection attempts time out after 10 seconds, and TCP keep-alive is enabled on the
            // outbound socket.
            bootstrap.group(loop).channel(NioSocketChannel.class)
                  .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                  .option(ChannelOption.SO_KEEPALIVE, Boolean.TRUE).handler(new RelayHandler(2, promise));
            // If the connect fails, the inbound client channel is closed.
            bootstrap.connect(request.host, request.port).addListener(new CloseOnFailureListener(channel, 0));
            return;
         }
         default: {
            SocksMessage message = (SocksMessage)msg;
            String host;
            int dstPort;
            // Anything that is not a Socks5CommandRequest is cast to Socks4CommandRequest, so
            // other SocksMessage types throw ClassCastException.
            if (message instanceof Socks5CommandRequest) {
               Socks5CommandRequest request = (Socks5CommandRequest)message;
               host = request.dstAddr();
               dstPort = request.dstPort();
            } else {
               Socks4CommandRequest request = (Socks4CommandRequest)message;
               host = request.dstAddr();
               dstPort = request.dstPort();
            }

            Promise promise = context.executor().newPromise();
            promise.addListener(new HandshakeListener(this, context, message, 3));
            EventLoop loop = context.channel().eventLoop();
            Bootstrap bootstrap = this.bootstrap;
            bootstrap.group(loop).channel(NioSocketChannel.class)
                  .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                  .option(ChannelOption.SO_KEEPALIVE, Boolean.TRUE).handler(new RelayHandler(2, promise));
            // Failure handling for the SOCKS connect goes through ConnectResultListener, which
            // receives the original message so it can answer the client.
            bootstrap.connect(host, dstPort).addListener(new ConnectResultListener(this, context, message, 1));
            return;
         }
      }
   }

   /**
    * Any exception on the inbound channel closes that channel.
    */
   @Override
   public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
      Channel channel = context.channel();
      ChannelCloser.close(channel);
   }
}
