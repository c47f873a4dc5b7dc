/*
 * Listens on server bind and close futures, with the behaviour chosen by mode. Modes 0 and 2 and
 * the default take a bind future. Each stores the bound channel in a static field of
 * RelayUdpServer, UdpServer or ObveVoServer, and marks it ACTIVE. Modes 2 and the default also
 * register modes 1 and 3 on the close future, and those modes only log.
 */
package relay.socks;

import android.util.Log;

import app.proxy.ChannelKeys;
import app.obvevo.ObveVoServer;
import app.obvevo.UdpServer;

import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

public final class ServerCloseListener implements GenericFutureListener {
    public final int mode;

    public ServerCloseListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void operationComplete(Future future) {
        switch (this.mode) {
            // Mode 0 stores the RelayUdpServer channel but adds no close listener.
            case 0:
                // Casting to ChannelFuture means modes 0, 2 and the default must be given a bind
                // or connect future.
                RelayUdpServer.channel = ((ChannelFuture) future).channel();
                RelayUdpServer.channel.attr(ChannelKeys.ACTIVE).set(true);
                return;
            case 1:
                Log.e("UDPServer", "Close");
                return;
            case 2:
                UdpServer.channel = ((ChannelFuture) future).channel();
                UdpServer.channel.attr(ChannelKeys.ACTIVE).set(true);
                // Mode 1 logs when the UDP server channel closes.
                UdpServer.channel.closeFuture().addListener(new ServerCloseListener(1));
                return;
            case 3:
                Log.e("SocksUDPServer2", "Close");
                return;
            // Any other mode records the ObveVoServer channel and registers mode 3 to log its
            // close.
            default:
                ObveVoServer.serverChannel = ((ChannelFuture) future).channel();
                ObveVoServer.serverChannel.attr(ChannelKeys.ACTIVE).set(true);
                ObveVoServer.serverChannel.closeFuture().addListener(new ServerCloseListener(3));
                return;
        }
    }
}
