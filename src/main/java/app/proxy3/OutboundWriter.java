/*
 * Netty outbound handler with two behaviours chosen by mode. In mode 0 it writes messages through
 * unchanged, but on the first non-empty ByteBuf it installs a TrafficRelayHandler named "LATER"
 * after the "FLOW" handler and removes itself. Any other mode converts each ProxyPacket into a
 * DatagramPacket addressed to the packet's destination.
 */
package app.proxy3;

import app.proxy2.TrafficRelayHandler;
import app.shadowsocks.ProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.DatagramPacket;

public final class OutboundWriter extends ChannelOutboundHandlerAdapter {
   public final int mode;

   public OutboundWriter(int mode) {
      this.mode = mode;
   }

   @Override
   public void write(ChannelHandlerContext context, Object msg, ChannelPromise promise) throws Exception {
      switch (this.mode) {
         case 0:
            // On the first non-empty buffer, replace this handler with a relay handler after "FLOW"
            if (msg instanceof ByteBuf && ((ByteBuf)msg).readableBytes() > 0) {
               // Needs a handler named "FLOW" in the pipeline, or addAfter throws. Empty buffers
               // and non-buffer messages leave this handler in place.
               context.channel().pipeline().addAfter("FLOW", "LATER", new TrafficRelayHandler(1)).remove(this);
            }

            // The message that triggered the swap is still written through this handler's context.
            super.write(context, msg, promise);
            return;
         default: {
            ProxyPacket packet = (ProxyPacket)msg;
            super.write(context, new DatagramPacket(packet.data, packet.to), promise);
            return;
         }
      }
   }
}
