/*
 * Netty future listener that closes a given channel through ChannelCloser whenever the watched
 * operation fails. A successful future leaves the channel untouched.
 */
package app.proxy3;

import netutil.ChannelCloser;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

public final class CloseOnFailureListener implements ChannelFutureListener {
   public final int mode;
   public final Channel channel;

   public CloseOnFailureListener(Channel channel, int mode) {
      this.mode = mode;
      this.channel = channel;
   }

   @Override
   public void operationComplete(ChannelFuture future) {
      // Both mode values run the same close-on-failure logic.
      switch (this.mode) {
         case 0:
            if (!future.isSuccess()) {
               ChannelCloser.close(this.channel);
            }
            return;
         default:
            if (!future.isSuccess()) {
               ChannelCloser.close(this.channel);
            }
            return;
      }

   }
}
