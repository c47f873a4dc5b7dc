package app.proxy.service;

import android.os.MessageQueue;

import app.proxy.HttpServer;
import app.proxy.RelayServer;
import app.proxy.ShadowServer;
import app.proxy.Socks5Server;

/**
 * Runs at the next idle moment and stops the service only if it is created and no HTTP, SOCKS5,
 * Shadow or relay server is running.
 */
public final class ServiceStopIdleHandler implements MessageQueue.IdleHandler {
    public final ServiceStartRunnable task;

    public ServiceStopIdleHandler(ServiceStartRunnable task) {
        this.task = task;
    }

    @Override
    public boolean queueIdle() {
        if (!task.service.created) return false;
        if (ShadowServer.getInstance().running || HttpServer.getInstance().running || Socks5Server.getInstance().running
                || RelayServer.getInstance().running) return false;
        task.service.stopSelf();
        // Returning false removes this handler after a single run.
        return false;
    }
}
