/*
 * Runs a server's deferred start with the config it was given, clearing the server's pendingTask
 * field first so it no longer points at this task while start runs; a failed start is only
 * printed.
 */
package tasks;

import server.BaseServer;
import server.ProxyConfig;

/**
 * A server's delayed restart (BaseServer.startInternal).
 */
public final class PendingTask implements Runnable {
    public final BaseServer server;
    public final ProxyConfig config;

    public PendingTask(BaseServer server, ProxyConfig config) {
        this.server = server;
        this.config = config;
    }

    @Override
    public final void run() {
        this.server.pendingTask = null;
        try {
            this.server.start(this.config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
