/*
 * Reacts to the ShadowServer's TCP close by logging it and posting a CloseRunnable to the server's
 * handler. The runnable gets the shared counts array, the same array ChainCloseListener mode 0
 * advances when the UDP side closes.
 */
package app.proxy;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import logging.Logger;
import task.CloseRunnable;

public final class TcpCloseListener implements GenericFutureListener {
    public final ShadowServer target;
    public final int[] counts;

    public TcpCloseListener(ShadowServer target, int[] counts) {
        this.target = target;
        this.counts = counts;
    }

    @Override
    public final void operationComplete(Future future) {
        ShadowServer server = this.target;
        Logger.log("Finish TCP Close (%s)", "shadow");
        server.handler.post(new CloseRunnable(10, server, this.counts));
    }
}
