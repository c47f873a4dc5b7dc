/*
 * Runs one service action, chosen by taskType. Type 0 sets allowStart, and type 1 starts every
 * proxy kind once the service is created. Type 2 rewrites the foreground notification text to list
 * the running servers. Every other value posts a failed ServerStateEvent and shows a failure
 * toast.
 */
package app.proxy.service;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import cn.lanvinia.proxyevery.R;
import cn.lanvinia.proxyevery.core.CoreService;

import event.ServerStateEvent;

import app.proxy.HttpServer;
import app.proxy.RelayServer;
import app.proxy.ShadowServer;
import app.proxy.Socks5Server;

public final class ServiceActionRunnable implements Runnable {
    public final int taskType;
    public final CoreService service;

    public ServiceActionRunnable(CoreService service, int taskType) {
        this.taskType = taskType;
        this.service = service;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 0:
                service.allowStart = true;
                break;

            case 1:
                // Nothing starts until created is set.
                if (service.created) {
                    service.startHttpProxy();
                    service.startSocksProxy();
                    service.startShadowProxy();
                    service.startDefaultTunnel();
                    service.startRelayProxy();
                }
                break;

            case 2:
                // Update the foreground notification with the list of running servers
                if ((Socks5Server.getInstance().running || HttpServer.getInstance().running
                        || ShadowServer.getInstance().running || RelayServer.getInstance().running)
                        && service.notificationBuilder != null) {
                    // The text starts with the running label, followed by each running server in
                    // the fixed order HTTP, SOCKS5, Shadow, relay.
                    StringBuilder content = new StringBuilder();
                    content.append(service.getString(R.string.service_running));
                    // hasServer decides whether a " | " separator comes before the next name. For
                    // example, with HTTP and Shadow running the text is the running label, the
                    // HTTP label, " | ", then the Shadow label.
                    boolean hasServer = false;
                    if (HttpServer.getInstance().running) {
                        content.append(service.getString(R.string.http_server));
                        hasServer = true;
                    }
                    if (Socks5Server.getInstance().running) {
                        if (hasServer) content.append(" | ").append(service.getString(R.string.socks5_server));
                        else content.append(service.getString(R.string.socks5_server));
                        hasServer = true;
                    }
                    if (ShadowServer.getInstance().running) {
                        if (hasServer) content.append(" | ").append(service.getString(R.string.shadow_server));
                        else content.append(service.getString(R.string.shadow_server));
                        hasServer = true;
                    }
                    if (RelayServer.getInstance().running) {
                        // Relay is appended last, so hasServer no longer needs updating.
                        if (hasServer) content.append(" | ").append(service.getString(R.string.relay_server));
                        else content.append(service.getString(R.string.relay_server));
                    }

                    // Repeated updates to the same notification then change the text without
                    // sounding or vibrating again.
                    service.notificationBuilder.setOnlyAlertOnce(true);
                    service.notificationBuilder.setContentText(content.toString());
                    NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                    try {
                        // Id 1 replaces any notification this app has already posted with id 1.
                        manager.notify(1, service.notificationBuilder.build());
                    } catch (Exception e) {
                        // A failed notify is only logged, and the builder keeps the new text.
                        e.printStackTrace();
                    }
                }
                break;

            case 3:
                // Each failure case posts a ServerStateEvent with a different first value and 2, then
                // shows the same toast.
                EventBus.getDefault().post(new ServerStateEvent(1, 2));
                Toast.makeText(service, R.string.proxyEvery_server_failed, Toast.LENGTH_LONG).show();
                break;

            case 4:
                // Type 4 reports first value 5.
                EventBus.getDefault().post(new ServerStateEvent(5, 2));
                Toast.makeText(service, R.string.proxyEvery_server_failed, Toast.LENGTH_LONG).show();
                break;

            case 5:
                // Type 5 reports first value 2.
                EventBus.getDefault().post(new ServerStateEvent(2, 2));
                Toast.makeText(service, R.string.proxyEvery_server_failed, Toast.LENGTH_LONG).show();
                break;

            // Every other value, including negatives and values above 5, reports first value 3.
            default:
                EventBus.getDefault().post(new ServerStateEvent(3, 2));
                Toast.makeText(service, R.string.proxyEvery_server_failed, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
