/*
 * Makes start and stop decisions for the service, chosen by taskType. Type 0 runs only after the
 * service is created. With auto-start on, it asks the action provider to check and start servers,
 * then queues an idle check that stops the service if none came up. With auto-start off, it stops
 * the service and kills the process at idle. Type 1 marks a pending stop. Any other type clears
 * restartScheduled and disconnects when no server is keeping the service alive.
 */
package app.proxy.service;

import android.content.ContentValues;
import android.os.Looper;

import cn.lanvinia.proxyevery.core.CoreService;

import prefs.PreferenceHelper;

import app.proxy.HttpServer;
import app.proxy.RelayServer;
import app.proxy.ShadowServer;
import app.proxy.Socks5Server;

public final class ServiceStartRunnable implements Runnable {
    public final int taskType;
    public final CoreService service;

    public ServiceStartRunnable(CoreService service, int taskType) {
        this.taskType = taskType;
        this.service = service;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 0:
                if (service.created) {
                    if (PreferenceHelper.getBoolean(service, "key_auto_start_setting", false)) {
                        try {
                            // The selection string names the action for the provider. A failure
                            // here is ignored, and the idle check below still runs.
                            service.getContentResolver().update(
                                    ActionProvider.actionUri,
                                    new ContentValues(),
                                    "check_start_server",
                                    null);
                        } catch (Exception ignored) {
                        }
                        Looper.myQueue().addIdleHandler(new ServiceStopIdleHandler(this));
                    } else {
                        service.stopSelf();
                        // Stopping comes first, then the process is killed once the queue goes
                        // idle.
                        Looper.myQueue().addIdleHandler(new ProcessKillIdleHandler());
                    }
                }
                break;
            case 1:
                service.pendingStop = true;
                break;
            default:
                service.restartScheduled = false;
                // Pass-share only matters once HTTP, SOCKS5 and Shadow are all stopped.
                if (!HttpServer.getInstance().running && !Socks5Server.getInstance().running && !ShadowServer.getInstance().running) {
                    boolean shareSetting = PreferenceHelper.getBoolean(service, "key_relay_pass_share", false);
                    // This reduces to "share off or relay stopped". For example, with sharing off
                    // and relay running the service still disconnects, while with sharing on and
                    // relay running it stays up.
                    if (!shareSetting || (!RelayServer.getInstance().running && shareSetting)) {
                        service.disconnect();
                    }
                }
                break;
        }
    }
}
