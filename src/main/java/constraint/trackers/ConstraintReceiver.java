/*
 * Handles broadcasts for two kinds of target, chosen by type. With 3 it refreshes a main
 * fragment's rows and its network option. With 4 it drives a core service: it opens the main
 * screen, reschedules the service's foreground task on connectivity changes, and restarts proxies
 * on request. The target is cast to the class that type implies, so the two constructor arguments
 * must match.
 */
package constraint.trackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.lanvinia.proxyevery.MainActivity;
import cn.lanvinia.proxyevery.MainFragment;
import cn.lanvinia.proxyevery.core.CoreService;

import prefs.PreferenceHelper;

import proxy.ui.MainPanel;

/** Shared receiver; {@code type} selects how {@code target} handles the broadcast. */
public final class ConstraintReceiver extends BroadcastReceiver {

    public final int type;
    public final Object target;

    public ConstraintReceiver(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (type) {
            case 3: {
                MainFragment fragment = (MainFragment) target;
                switch (intent.getAction()) {
                    // A connectivity change refreshes the info shown in all four toggle rows.
                    case ConnectivityManager.CONNECTIVITY_ACTION: {
                        fragment.thirdToggleRow.showServerInfo();
                        fragment.firstToggleRow.showHttpInfo();
                        fragment.secondToggleRow.showSocksInfo();
                        fragment.extraToggleRow.showRelayInfo();
                        break;
                    }
                    case "com.github.exampleuser.tunnelshare.network.STATE": {
                        MainPanel panel = fragment.vpnOptionRow;
                        int mode = intent.getIntExtra("networkMode", 0);
                        // A pending delayed start is cancelled first. A networkMode of 1 stores
                        // and checks the cellular option; any other value clears it, including a
                        // missing extra, which reads as 0. The box is then enabled again.
                        panel.handler.removeCallbacks(panel.delayedStart);
                        PreferenceHelper.putBoolean(panel.context, "focusUseCellular", mode == 1);
                        panel.networkBox.setChecked(mode == 1);
                        panel.networkBox.setEnabled(true);
                        break;
                    }
                }
                return;
            }
            case 4: {
                // Intents without an action are ignored before any matching.
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                String action = intent.getAction();
                CoreService service = (CoreService) target;
                if (action.equals("com.github.exampledev.proxyserver.core_server_notification")
                        || action.equals("cn.examplecorp.proxyevery.self.core_server_notification")) {
                    Intent openIntent = new Intent(service, MainActivity.class);
                    // A service is not an Activity, so Android needs FLAG_ACTIVITY_NEW_TASK to
                    // start one from it.
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(openIntent);
                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // While a stop is pending, each connectivity change cancels the queued
                    // foreground task and reposts it 250 ms later. A burst of changes therefore
                    // ends in a single run, 250 ms after the last one.
                    if (service.pendingStop) {
                        service.handler.removeCallbacks(service.foregroundTask);
                        service.handler.postDelayed(service.foregroundTask, 250L);
                    }
                } else if (action.equals(service.getPackageName() + ".restart_server")) {
                    String type = intent.getStringExtra("type");
                    // A missing type extra is ignored, as is any type not listed below.
                    if (type == null) {
                        return;
                    }
                    switch (type) {
                        // shadow and socks5 also start the default tunnel after their proxy. http
                        // and relay start only their proxy, and restart runs the foreground task
                        // directly if it exists.
                        case "shadow":
                            service.startShadowProxy();
                            service.startDefaultTunnel();
                            break;
                        case "socks5":
                            service.startSocksProxy();
                            service.startDefaultTunnel();
                            break;
                        case "http":
                            service.startHttpProxy();
                            break;
                        case "relay":
                            service.startRelayProxy();
                            break;
                        case "restart":
                            if (service.foregroundTask != null) {
                                service.foregroundTask.run();
                            }
                            break;
                    }
                }
                return;
            }
        }
    }
}
