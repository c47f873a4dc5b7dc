/*
 * Reacts to a closed server channel or a finished future. Types 0 to 3 each post a TaskRunnable,
 * with its own code, to the handler of the DNS, HTTP, SOCKS5 or relay server whose close future
 * this listener was added to, so the follow-up work runs through that server's handler. Any other
 * type closes the channel of the ChannelHandlerContext held in target.
 */
package app.proxy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import app.runner.TaskRunnable;
import netutil.ChannelCloser;

public final class ChannelCloseListener implements GenericFutureListener {
    public final int type;
    public final Object target;

    public ChannelCloseListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void operationComplete(Future future) {
        switch (this.type) {
            case 0:
                DnsServer dns = (DnsServer) this.target;
                dns.handler.post(new TaskRunnable(13, dns));
                return;
            case 1:
                HttpServer http = (HttpServer) this.target;
                http.handler.post(new TaskRunnable(14, http));
                return;
            case 2:
                Socks5Server socks = (Socks5Server) this.target;
                socks.handler.post(new TaskRunnable(15, socks));
                return;
            case 3:
                RelayServer relay = (RelayServer) this.target;
                relay.handler.post(new TaskRunnable(16, relay));
                return;
            default:
                ChannelHandlerContext ctx = (ChannelHandlerContext) this.target;
                ChannelCloser.close(ctx.channel());
                return;
        }
    }
}
