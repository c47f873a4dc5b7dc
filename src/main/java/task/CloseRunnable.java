package task;

import app.proxy.ChainCloseListener;
import app.proxy.ShadowServer;

/**
 * Kind 10: the Shadowsocks TCP listener has closed; it counts towards the stop like the UDP
 * listener's close (ChainCloseListener mode 0).
 */
public final class CloseRunnable implements Runnable {
    public final ShadowServer server;
    public final int[] counts;

    public CloseRunnable(int kind, ShadowServer server, int[] counts) {
        this.server = server;
        this.counts = counts;
    }

    @Override
    public final void run() {
        new ChainCloseListener(0, this.server, this.counts).operationComplete(null);
    }
}
