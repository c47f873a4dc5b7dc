/*
 * Runs as an Android service that starts and stops local proxy servers (HTTP, SOCKS5, shadow and
 * relay) according to a "command" extra in start intents, reading addresses, ports and credentials
 * from preferences. onStartCommand matches a few exact commands and otherwise scans the string for
 * start and stop tokens. Each token is checked on its own, so one intent can start some servers
 * and stop others. Starting a server puts the service in the foreground with a notification that
 * lists the running servers, and binds an external sharing service. Stopping the last of the
 * servers that the stop helpers check stops the service. onCreate registers the EventBus
 * subscriber, a broadcast receiver, a Wi-Fi lock and delayed tasks, all on one main-looper
 * handler, and onDestroy undoes them.
 */
package cn.lanvinia.proxyevery.core;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import constraint.trackers.ConstraintReceiver;

import app.callbacks.ProxyUtils;

import app.proxy.service.ActionProvider;
import app.proxy.service.NotificationHelper;
import app.proxy.service.ProxyServiceConnection;
import app.proxy.service.ServiceActionRunnable;
import app.proxy.service.ServiceStartRunnable;

import prefs.PreferenceHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import app.proxy.AuthConfig;
import app.proxy.DnsServer;
import app.proxy.HttpServer;
import proxy.IRegister;
import app.proxy.ProxyStateStore;
import app.proxy.RelayServer;
import app.proxy.ShadowServer;
import app.proxy.Socks5Server;

import cn.lanvinia.proxyevery.MainActivity;
import cn.lanvinia.proxyevery.R;

import compat.ReceiverCompat;

import app.delegate.DelegateAdapter;

import foreground.ForegroundCompat;

import server.ProxyConfig;

import logging.Logger;

import org.greenrobot.eventbus.ThreadMode;

import event.ServerStateEvent;

import androidx.core.app.NotificationCompat;

public class CoreService extends Service {

    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    /**
     * Gate for the startDefaultTunnel, startHttpProxy, startRelayProxy, startShadowProxy and
     * startSocksProxy methods. It starts true and is set false once onStartCommand handles any
     * start token, after which those methods do nothing.
     */
    public boolean allowStart;
    /**
     * Remote binder whose liveness prepareConnection checks; unregisterCore sets it back to null.
     */
    public IBinder binder;
    /**
     * True from onCreate until onDestroy begins tearing down.
     */
    public boolean created;
    public boolean pendingStop;
    /**
     * Holds the most recent builder made by buildNotification.
     */
    public NotificationCompat.Builder notificationBuilder;
    public WifiManager.WifiLock wifiLock;
    /**
     * Registry interface that unregisterCore sends its transaction to; while it is null,
     * unregisterCore returns at once.
     */
    public IRegister registerProxy;
    /**
     * Package name, a hyphen and the creation time in milliseconds. It is regenerated each time
     * prepareConnection creates a new connection and is sent when unregistering.
     */
    public String sessionName;
    /**
     * Connection passed to bindService and unbindService. It is null after a failed bind or after
     * disconnect, which makes prepareConnection build a new one.
     */
    public ProxyServiceConnection serviceConnection;
    /**
     * Every delayed task in this class is posted here, so each one runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted 2500 ms after onCreate and removed at the top of onStartCommand and onDestroy, so it
     * runs only if no start command arrives first.
     */
    public final ServiceStartRunnable startCheckTask;
    /**
     * Registered in onCreate for four broadcast actions and unregistered in onDestroy.
     */
    public final ConstraintReceiver stateReceiver;
    public final ServiceActionRunnable foregroundTask;
    /**
     * Set before the delayed task is posted, so repeated calls to scheduleRestart return early
     * while the flag stays true.
     */
    public boolean restartScheduled;
    /**
     * Posted 500 ms after a server state event or a non-stopping command. The event handler
     * removes it first, so a burst of events leads to one run.
     */
    public final ServiceActionRunnable updateTask;

    {
        allowStart = true;
        created = false;
        pendingStop = false;
        startCheckTask = new ServiceStartRunnable(this, 0);
        stateReceiver = new ConstraintReceiver(4, this);
        foregroundTask = new ServiceActionRunnable(this, 1);
        restartScheduled = false;
        updateTask = new ServiceActionRunnable(this, 2);
    }

    /**
     * The must flag makes the autoStart preference apply, and the relay flag additionally requires
     * key_relay_pass_share. For example, (false, false) from the bind command passes both checks,
     * while (true, false) with checkAutoStart false returns without binding.
     */
    public final void bindShareService(boolean must, boolean relay) {
        boolean autoStart = PreferenceHelper.getBoolean(this, "checkAutoStart", true);
        if (!relay) {
            if (!autoStart && must) {
                return;
            }
        } else if (!PreferenceHelper.getBoolean(this, "key_relay_pass_share", false)) {
            return;
        } else {
            if (!autoStart && must) {
                return;
            }
        }

        // A false result means a live connection already exists, so no second bind is attempted.
        if (!prepareConnection()) {
            return;
        }
        // The remote service receives 1 when cellular is in use and 0 otherwise.
        int networkMode = ProxyUtils.isUseCellular() ? 1 : 0;
        Intent intent = new Intent();
        intent.setClassName("com.github.exampleuser.tunnelshare", "com.github.exampleuser.tunnelshare.MainService");
        intent.putExtra("networkMode", networkMode);
        try {
            // BIND_AUTO_CREATE: the remote service is created if it is not running.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
            // Clearing the connection and resetting the delegate makes the next prepareConnection
            // build a fresh connection.
            serviceConnection = null;
            DelegateAdapter.getInstance().reset();
            e.printStackTrace();
        }
    }

    /**
     * Posts the restart runnable once, 500 ms later. Each stop helper calls this before deciding
     * whether to stop the service.
     */
    public final void scheduleRestart() {
        if (restartScheduled) {
            return;
        }
        restartScheduled = true;
        this.handler.postDelayed(new ServiceStartRunnable(this, 2), 500L);
    }

    /**
     * Builds the text from the running flag of each server, in the order HTTP, SOCKS5, shadow,
     * relay. The first local variable really means that a tip was already appended, so only later
     * tips get a " | " before them. For example, with HTTP and relay running the text is the
     * running string, the HTTP tip, " | " and the relay tip.
     */
    public final Notification buildNotification() {
        StringBuilder content = new StringBuilder();
        content.append(this.getString(R.string.notification_running));
        boolean first = false;
        if (HttpServer.getInstance().running) {
            content.append(this.getString(R.string.notification_tip_http));
            first = true;
        }
        if (Socks5Server.getInstance().running) {
            if (first) {
                content.append(" | ");
                content.append(this.getString(R.string.notification_tip_socks5));
            } else {
                content.append(this.getString(R.string.notification_tip_socks5));
                first = true;
            }
        }
        if (ShadowServer.getInstance().running) {
            if (first) {
                content.append(" | ");
                content.append(this.getString(R.string.notification_tip_shadowsocks));
            } else {
                content.append(this.getString(R.string.notification_tip_shadowsocks));
                first = true;
            }
        }
        if (RelayServer.getInstance().running) {
            if (first) {
                content.append(" | ");
                content.append(this.getString(R.string.notification_tip_relay));
            } else {
                // Relay is checked last, so the flag no longer needs setting.
                content.append(this.getString(R.string.notification_tip_relay));
            }
        }

        // Channels exist only from API 26. The channel id and name are both the package name, and
        // creating a channel that already exists does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationHelper.noop();
            NotificationChannel channel = NotificationHelper.createChannel(this.getPackageName(), this.getPackageName());
            NotificationHelper.enableLights(channel);
            NotificationHelper.silenceChannel(channel);
            NotificationHelper.setRedLight(channel);
            NotificationHelper.enableBadge(channel);
            NotificationHelper.setLockscreenPublic(channel);
            ((NotificationManager) this.getSystemService("notification")).createNotificationChannel(channel);
        }
        // Tapping the notification opens MainActivity.
        Intent activityIntent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to launch an activity from a service context.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivities(this, 0, new Intent[]{activityIntent}, 167772160);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, this.getPackageName());
        builder.setContentTitle(this.getString(R.string.notification_title));
        builder.setContentText(content.toString());
        builder.setOngoing(true);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setWhen(System.currentTimeMillis());
        builder.setCategory("service");
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(pendingIntent);
        // The builder is kept in the field before the notification is built from it.
        this.notificationBuilder = builder;
        return builder.build();
    }

    /**
     * Returns true after creating a new session name and connection whenever the connection,
     * registry or binder is missing, the binder is dead, or the delegate has no value. Callers go
     * on to bind or connect only when it returns true.
     */
    public final boolean prepareConnection() {
        // Keep the current connection while the remote binder is still alive.
        if (this.serviceConnection == null || this.registerProxy == null || this.binder == null || !this.binder.isBinderAlive() || !DelegateAdapter.getInstance().hasValue()) {
            this.sessionName = this.getPackageName() + "-" + System.currentTimeMillis();
            this.serviceConnection = new ProxyServiceConnection(this);
            return true;
        } else {
            return false;
        }
    }

    public final void startDefaultTunnel() {
        if (DnsServer.INSTANCE.running && this.allowStart) {
            ProxyConfig config = new ProxyConfig();
            config.host = "127.0.0.1";
            config.password = null;
            config.port = 9853;
            config.encryption = null;
            config.authConfig = null;
            config.localPort = 0;
            config.fromUserAction = false;
            config.remoteHost = null;
            config.remotePort = 0;
            config.passShare = false;
            config.sharing = false;
            DnsServer.INSTANCE.startInternal(config);
        }
    }

    /**
     * Re-applies the HTTP settings through startInternal when the server is flagged running. An
     * empty stored port falls back to the default resource, and fromUserAction is false here,
     * unlike the onStartCommand path.
     */
    public final void startHttpProxy() {
        if (HttpServer.getInstance().running && this.allowStart) {
            String ip = PreferenceHelper.getString(this, "httpIpAddress", this.getString(R.string.def_ip_address));
            String portText = PreferenceHelper.getString(this, "httpPort", this.getString(R.string.def_http_port));
            if (TextUtils.isEmpty(portText)) {
                portText = this.getString(R.string.def_http_port);
            }
            AuthConfig authConfig = new AuthConfig();
            authConfig.enabled = PreferenceHelper.getBoolean(this, "httpAuth", false);
            authConfig.username = PreferenceHelper.getString(this, "httpUsername", "");
            authConfig.password = PreferenceHelper.getString(this, "httpPassword", "");
            // NO_WRAP keeps the header on one line. "user" and "pass" give "Basic dXNlcjpwYXNz".
            authConfig.authHeader = "Basic " + Base64.encodeToString((authConfig.username + ":" + authConfig.password).getBytes(), Base64.NO_WRAP);
            // No try block wraps this parse, so a non-numeric port sends NumberFormatException to
            // the caller. The onStartCommand path catches it instead.
            int port = Integer.parseInt(portText);
            ProxyConfig config = new ProxyConfig();
            config.host = ip;
            config.password = null;
            config.port = port;
            config.encryption = null;
            config.authConfig = authConfig;
            config.localPort = 0;
            config.fromUserAction = false;
            config.remoteHost = null;
            config.remotePort = 0;
            config.passShare = false;
            config.sharing = false;
            HttpServer.getInstance().startInternal(config);
        }
    }

    /**
     * Starts nothing unless both the remote host and the remote port preferences are non-empty.
     * passShare and the current sharing state are passed on to the relay.
     */
    public final void startRelayProxy() {
        if (RelayServer.getInstance().running && this.allowStart) {
            String ip = PreferenceHelper.getString(this, "relayIpAddress", this.getString(R.string.def_ip_address));
            String portText = PreferenceHelper.getString(this, "relayPort", this.getString(R.string.def_relay_port));
            if (TextUtils.isEmpty(portText)) {
                portText = this.getString(R.string.def_relay_port);
            }
            String remoteHost = PreferenceHelper.getString(this, "key_relay_remote_host", "");
            String remotePort = PreferenceHelper.getString(this, "key_relay_remote_port", "");
            boolean capture = ProxyUtils.isSharing();
            if (!TextUtils.isEmpty(remoteHost) && !TextUtils.isEmpty(remotePort)) {
                boolean passShare = PreferenceHelper.getBoolean(this, "key_relay_pass_share", false);
                int myPort = Integer.parseInt(portText);
                int targetPort = Integer.parseInt(remotePort);
                ProxyConfig config = new ProxyConfig();
                config.host = ip;
                config.password = null;
                config.port = myPort;
                config.encryption = null;
                config.authConfig = null;
                config.localPort = 0;
                config.fromUserAction = false;
                config.remoteHost = remoteHost;
                config.remotePort = targetPort;
                config.passShare = passShare;
                config.sharing = capture;
                RelayServer.getInstance().startInternal(config);
            }
        }
    }

    /**
     * The password and encryption fall back to resource defaults, and localPort 9853 points at the
     * port startDefaultTunnel uses.
     */
    public final void startShadowProxy() {
        if (ShadowServer.getInstance().running && this.allowStart) {
            String ip = PreferenceHelper.getString(this, "ipAddress", this.getString(R.string.def_ip_address));
            String portText = PreferenceHelper.getString(this, "port", this.getString(R.string.def_port));
            if (TextUtils.isEmpty(portText)) {
                portText = this.getString(R.string.def_port);
            }
            String password = PreferenceHelper.getString(this, "password", this.getString(R.string.def_password));
            String encryption = PreferenceHelper.getString(this, "encryption", this.getString(R.string.def_encryption_value));
            boolean capture = ProxyUtils.isSharing();
            int port = Integer.parseInt(portText);
            ProxyConfig config = new ProxyConfig();
            config.host = ip;
            config.password = password;
            config.port = port;
            config.encryption = encryption;
            config.authConfig = null;
            config.localPort = 9853;
            config.fromUserAction = false;
            config.remoteHost = null;
            config.remotePort = 0;
            config.passShare = false;
            config.sharing = capture;
            ShadowServer.getInstance().startInternal(config);
        }
    }

    /**
     * Unlike the HTTP path, no authHeader is computed; only the flag, username and password are
     * set.
     */
    public final void startSocksProxy() {
        if (Socks5Server.getInstance().running && this.allowStart) {
            String ip = PreferenceHelper.getString(this, "socksIpAddress", this.getString(R.string.def_ip_address));
            String portText = PreferenceHelper.getString(this, "socksPort", this.getString(R.string.def_socks5_port));
            boolean capture = ProxyUtils.isSharing();
            if (TextUtils.isEmpty(portText)) {
                portText = this.getString(R.string.def_socks5_port);
            }
            AuthConfig authConfig = new AuthConfig();
            authConfig.enabled = PreferenceHelper.getBoolean(this, "socksAuth", false);
            authConfig.username = PreferenceHelper.getString(this, "socksUsername", "");
            authConfig.password = PreferenceHelper.getString(this, "socksPassword", "");
            int port = Integer.parseInt(portText);
            ProxyConfig config = new ProxyConfig();
            config.host = ip;
            config.password = null;
            config.port = port;
            config.encryption = null;
            config.authConfig = authConfig;
            config.localPort = 0;
            config.fromUserAction = false;
            config.remoteHost = null;
            config.remotePort = 0;
            config.passShare = false;
            config.sharing = capture;
            Socks5Server.getInstance().startInternal(config);
        }
    }

    /**
     * A fresh notification is built on each call, so the text reflects the servers running at that
     * moment. Below API 34 the notification id is 1.
     */
    public final void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundCompat.startForeground(this, this.buildNotification());
        } else {
            this.startForeground(1, this.buildNotification());
        }
    }

    /**
     * Stops HTTP, schedules the restart task and then checks the other three servers. It returns
     * true only when none of them is running and stopSelf was called; the DNS server is not part
     * of this check.
     */
    public final boolean stopHttpProxy() {
        HttpServer.getInstance().stop();
        this.scheduleRestart();
        if (!Socks5Server.getInstance().running && !ShadowServer.getInstance().running && !RelayServer.getInstance().running) {
            this.stopSelf();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same pattern as stopHttpProxy, with the shadow server stopped and HTTP, SOCKS5 and relay
     * checked.
     */
    public final boolean stopShadowProxy() {
        ShadowServer.getInstance().stop();
        this.scheduleRestart();
        if (!HttpServer.getInstance().running && !Socks5Server.getInstance().running && !RelayServer.getInstance().running) {
            this.stopSelf();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same pattern, with SOCKS5 stopped and HTTP, shadow and relay checked.
     */
    public final boolean stopSocksProxy() {
        Socks5Server.getInstance().stop();
        this.scheduleRestart();
        if (!HttpServer.getInstance().running && !ShadowServer.getInstance().running && !RelayServer.getInstance().running) {
            this.stopSelf();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unregisters over the registry binder first, while registerProxy is still set, and then
     * unbinds. It then drops the connection, resets the delegate, records "all" in the state store
     * and stops the DNS server.
     */
    public final void disconnect() {
        this.unregisterCore();
        try {
            // A failed unbind is only logged, so the cleanup below still runs.
            if (this.serviceConnection != null) {
                this.unbindService(this.serviceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.serviceConnection = null;
        DelegateAdapter.getInstance().reset();
        ProxyStateStore.getInstance().record("all");
        DnsServer.INSTANCE.stop();
    }

    /**
     * Sends one raw Binder transaction carrying the session name and waits for the reply, since
     * flags 0 means a two-way call. The parcels are obtained from the pool and must be recycled,
     * which the finally block does even when transact throws.
     */
    public final void unregisterCore() {
        if (this.registerProxy == null) {
            return;
        }
        try {
            String session = this.sessionName;
            // The registry's binder, remote or in this process, takes the transaction.
            IBinder proxyBinder = this.registerProxy.asBinder();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // Transaction 3 of the remote IRegister interface, sent with this session name.
                data.writeInterfaceToken("com.github.exampleuser.proxycore.IRegister");
                data.writeString(session);
                proxyBinder.transact(3, data, reply, 0);
                // Rethrows any exception the remote side wrote into the reply; the outer catch
                // logs it.
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both references are cleared whether or not the transaction succeeded.
        this.registerProxy = null;
        this.binder = null;
    }

    @Override
    public final void onCreate() {
        EventBus.getDefault().register(this);
        super.onCreate();
        this.created = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.lanvinia.proxyevery.self.core_server_notification");
        filter.addAction("com.github.exampleuser.proxyserver.core_server_notification");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction(this.getPackageName() + ".restart_server");
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 registration goes through ReceiverCompat instead of the plain
            // registerReceiver call.
            ReceiverCompat.registerReceiver(this, this.stateReceiver, filter);
        } else {
            this.registerReceiver(this.stateReceiver, filter);
        }
        // This runnable is not kept in a field, so onStartCommand cannot cancel it, unlike
        // startCheckTask.
        handler.postDelayed(new ServiceStartRunnable(this, 1), 800L);
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService("wifi");
        // WIFI_MODE_FULL_HIGH_PERF keeps Wi-Fi active while the service runs. The lock is released
        // in onDestroy.
        this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "proxy_wifi_lock");
        // The lock is acquired only when one was created; onDestroy releases it under the same
        // check.
        if (this.wifiLock != null) {
            this.wifiLock.acquire();
        }
        handler.postDelayed(this.startCheckTask, 2500L);
    }

    @Override
    public final void onDestroy() {
        this.handler.removeCallbacks(this.startCheckTask);
        EventBus.getDefault().unregister(this);
        this.created = false;
        this.disconnect();
        this.stopHttpProxy();
        this.stopSocksProxy();
        this.stopShadowProxy();
        RelayServer.getInstance().stop();
        // unregisterReceiver throws if the receiver is not registered; the exception is only
        // logged, so teardown continues.
        try {
            this.unregisterReceiver(this.stateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        // The Wi-Fi lock is released after super.onDestroy.
        if (this.wifiLock != null) {
            this.wifiLock.release();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventServerStateChanged(ServerStateEvent event) {
        this.handler.removeCallbacks(this.updateTask);
        this.handler.postDelayed(this.updateTask, 500L);
        try {
            ContentValues values = new ContentValues();
            // Reports the new and old state, in that order, through a content provider update with
            // the selection "state_change". Any exception is ignored so that a failed update does
            // not affect event handling.
            this.getContentResolver().update(ActionProvider.actionUri, values, "state_change", new String[]{String.valueOf(event.newState), String.valueOf(event.oldState)});
        } catch (Exception e) {
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        this.handler.removeCallbacks(this.startCheckTask);
        if (intent == null) {
            // START_NOT_STICKY: with no intent or no command the system will not recreate the
            // service.
            return START_NOT_STICKY;
        } else {
            String command = intent.getStringExtra("command");
            boolean isFromUserAction = intent.getBooleanExtra("isFromUserAction", false);
            Logger.log("command = %s, isFromeUserAction = %s", command, String.valueOf(isFromUserAction));
            if (command == null) {
                return START_NOT_STICKY;
            } else {
                boolean stop = false;
                // Five exact commands are matched here; any other string goes to default and is
                // scanned for tokens. For example, "|http||-socks5|" starts HTTP and then stops
                // SOCKS5 in the same call.
                switch (command) {
                    case "|bind|":
                        this.bindShareService(false, false);
                        break;
                    case "|network|":
                        // Runs only when the delegate holds a value. It sends the network mode to
                        // the sharing service through startService, marked with setNetWork,
                        // instead of binding.
                        if (DelegateAdapter.getInstance().hasValue()) {
                            int networkMode = ProxyUtils.isUseCellular() ? 1 : 0;
                            Intent netIntent = new Intent();
                            netIntent.setClassName("com.github.exampleuser.tunnelshare", "com.github.exampleuser.tunnelshare.MainService");
                            netIntent.putExtra("networkMode", networkMode);
                            netIntent.putExtra("setNetWork", true);
                            try {
                                this.startService(netIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "|binder|":
                        // The binder from the bundle is handed to the connection only when
                        // prepareConnection made a fresh one; the component name is passed as
                        // null.
                        boolean created = this.prepareConnection();
                        Bundle binderBundle = intent.getBundleExtra("binder");
                        if (binderBundle != null && created && binderBundle.getBinder("binder") != null && this.serviceConnection != null) {
                            this.serviceConnection.onServiceConnected(null, binderBundle.getBinder("binder"));
                        }
                        break;
                    case "|stop|":
                        this.stopSelf();
                        // Setting stop sends control to the final branch, which calls stopSelf
                        // again and returns START_NOT_STICKY.
                        stop = true;
                        break;
                    case "|unbind|":
                        this.disconnect();
                        break;
                    default:
                        // "|http|" and "|-http|" differ by the hyphen, so each test matches only
                        // its own token.
                        if (command.contains("|http|")) {
                            // An already running server is left alone, but the foreground and
                            // binding steps below still run.
                            if (!HttpServer.getInstance().running) {
                                String ip = PreferenceHelper.getString(this, "httpIpAddress", this.getString(R.string.def_ip_address));
                                String portText = PreferenceHelper.getString(this, "httpPort", this.getString(R.string.def_http_port));
                                if (TextUtils.isEmpty(portText)) {
                                    portText = this.getString(R.string.def_http_port);
                                }
                                AuthConfig authConfig = new AuthConfig();
                                authConfig.enabled = PreferenceHelper.getBoolean(this, "httpAuth", false);
                                authConfig.username = PreferenceHelper.getString(this, "httpUsername", "");
                                authConfig.password = PreferenceHelper.getString(this, "httpPassword", "");
                                authConfig.authHeader = "Basic " + Base64.encodeToString((authConfig.username + ":" + authConfig.password).getBytes(), Base64.NO_WRAP);

                                try {
                                    int port = Integer.parseInt(portText);
                                    ProxyConfig config = new ProxyConfig();
                                    config.host = ip;
                                    config.password = null;
                                    config.port = port;
                                    config.encryption = null;
                                    config.authConfig = authConfig;
                                    config.localPort = 0;
                                    config.fromUserAction = isFromUserAction;
                                    config.remoteHost = null;
                                    config.remotePort = 0;
                                    config.passShare = false;
                                    config.sharing = false;
                                    HttpServer.getInstance().start(config);
                                } catch (Exception e) {
                                    this.handler.postDelayed(new ServiceActionRunnable(this, 3), 500L);
                                    PreferenceHelper.putBoolean(this, "key_http_auto", false);
                                }
                            }

                            // Going foreground, binding with must set to true, and closing the
                            // allowStart gate all happen even when the start failed.
                            this.startForegroundNotification();
                            this.bindShareService(true, false);
                            this.allowStart = false;
                        } else if (command.contains("|-http|")) {
                            // The stop is recorded in the state store before the server is
                            // stopped. The helper's result decides whether the service ends.
                            ProxyStateStore.getInstance().record("http");
                            stop = this.stopHttpProxy();
                        }

                        if (command.contains("|socks5|")) {
                            if (!Socks5Server.getInstance().running) {
                                String ip = PreferenceHelper.getString(this, "socksIpAddress", this.getString(R.string.def_ip_address));
                                String portText = PreferenceHelper.getString(this, "socksPort", this.getString(R.string.def_socks5_port));
                                boolean capture = ProxyUtils.isSharing();
                                if (TextUtils.isEmpty(portText)) {
                                    portText = this.getString(R.string.def_socks5_port);
                                }
                                AuthConfig authConfig = new AuthConfig();
                                authConfig.enabled = PreferenceHelper.getBoolean(this, "socksAuth", false);
                                authConfig.username = PreferenceHelper.getString(this, "socksUsername", "");
                                authConfig.password = PreferenceHelper.getString(this, "socksPassword", "");
                                try {
                                    int port = Integer.parseInt(portText);
                                    ProxyConfig config = new ProxyConfig();
                                    config.host = ip;
                                    config.password = null;
                                    config.port = port;
                                    config.encryption = null;
                                    config.authConfig = authConfig;
                                    config.localPort = 0;
                                    config.fromUserAction = isFromUserAction;
                                    config.remoteHost = null;
                                    config.remotePort = 0;
                                    config.passShare = false;
                                    config.sharing = capture;
                                    Socks5Server.getInstance().start(config);
                                } catch (Exception e) {
                                    this.handler.postDelayed(new ServiceActionRunnable(this, 5), 500L);
                                    PreferenceHelper.putBoolean(this, "key_socks5_auto", false);
                                }
                            }
                            this.startForegroundNotification();
                            this.bindShareService(true, false);
                            this.allowStart = false;
                        } else if (command.contains("|-socks5|")) {
                            ProxyStateStore.getInstance().record("socks5");
                            stop = this.stopSocksProxy();
                        }

                        if (command.contains("|shadow|")) {
                            if (!ShadowServer.getInstance().running) {
                                String ip = PreferenceHelper.getString(this, "ipAddress", this.getString(R.string.def_ip_address));
                                String portText = PreferenceHelper.getString(this, "port", this.getString(R.string.def_port));
                                if (TextUtils.isEmpty(portText)) {
                                    portText = this.getString(R.string.def_port);
                                }
                                String password = PreferenceHelper.getString(this, "password", this.getString(R.string.def_password));
                                String encryption = PreferenceHelper.getString(this, "encryption", this.getString(R.string.def_encryption_value));
                                boolean capture = ProxyUtils.isSharing();
                                try {
                                    int port = Integer.parseInt(portText);
                                    ProxyConfig config = new ProxyConfig();
                                    config.host = ip;
                                    config.password = password;
                                    config.port = port;
                                    config.encryption = encryption;
                                    config.authConfig = null;
                                    config.localPort = 9853;
                                    config.fromUserAction = isFromUserAction;
                                    config.remoteHost = null;
                                    config.remotePort = 0;
                                    config.passShare = false;
                                    config.sharing = capture;
                                    ShadowServer.getInstance().start(config);
                                } catch (Exception e) {
                                    this.handler.postDelayed(new ServiceActionRunnable(this, 6), 500L);
                                    PreferenceHelper.putBoolean(this, "key_shadow_auto", false);
                                }
                            }
                            this.startForegroundNotification();
                            this.bindShareService(true, false);
                            this.allowStart = false;
                        } else if (command.contains("|-shadow|")) {
                            ProxyStateStore.getInstance().record("shadow");
                            stop = this.stopShadowProxy();
                        }

                        if (command.contains("|relay|")) {
                            if (!RelayServer.getInstance().running) {
                                String ip = PreferenceHelper.getString(this, "relayIpAddress", this.getString(R.string.def_ip_address));
                                String portText = PreferenceHelper.getString(this, "relayPort", this.getString(R.string.def_relay_port));
                                if (TextUtils.isEmpty(portText)) {
                                    portText = this.getString(R.string.def_relay_port);
                                }
                                String remoteHost = PreferenceHelper.getString(this, "key_relay_remote_host", "");
                                String remotePort = PreferenceHelper.getString(this, "key_relay_remote_port", "");
                                boolean capture = ProxyUtils.isSharing();
                                boolean passShare = PreferenceHelper.getBoolean(this, "key_relay_pass_share", false);
                                // With an empty remote host or port nothing is started, yet the
                                // service still goes foreground below.
                                if (!TextUtils.isEmpty(remoteHost) && !TextUtils.isEmpty(remotePort)) {
                                    try {
                                        int myPort = Integer.parseInt(portText);
                                        int targetPort = Integer.parseInt(remotePort);
                                        ProxyConfig config = new ProxyConfig();
                                        config.host = ip;
                                        config.password = null;
                                        config.port = myPort;
                                        config.encryption = null;
                                        config.authConfig = null;
                                        config.localPort = 0;
                                        config.fromUserAction = isFromUserAction;
                                        config.remoteHost = remoteHost;
                                        config.remotePort = targetPort;
                                        config.passShare = passShare;
                                        config.sharing = capture;
                                        RelayServer.getInstance().start(config);
                                    } catch (Exception e) {
                                        this.handler.postDelayed(new ServiceActionRunnable(this, 4), 500L);
                                        PreferenceHelper.putBoolean(this, "key_relay_auto", false);
                                    }
                                }
                            }
                            this.startForegroundNotification();
                            // The relay flag is true here, so binding also requires
                            // key_relay_pass_share.
                            this.bindShareService(true, true);
                            this.allowStart = false;
                        } else if (command.contains("|-relay|")) {
                            // Relay stop is written inline and follows the stop helpers: record,
                            // stop, schedule restart, then stop the service only if HTTP, SOCKS5
                            // and shadow are all stopped.
                            ProxyStateStore.getInstance().record("relay");
                            RelayServer.getInstance().stop();
                            this.scheduleRestart();
                            if (!Socks5Server.getInstance().running && !HttpServer.getInstance().running && !ShadowServer.getInstance().running) {
                                this.stopSelf();
                                stop = true;
                            } else {
                                stop = false;
                            }
                        }
                        // Posted after every command handled by the default branch, whether it
                        // started or stopped servers.
                        this.handler.postDelayed(new ServiceActionRunnable(this, 0), 1000L);
                }

                if (stop) {
                    this.stopSelf();
                    return START_NOT_STICKY;
                } else {
                    this.handler.postDelayed(this.updateTask, 500L);
                    // The base Service implementation returns START_STICKY, so the system may
                    // recreate the service with a null intent, which the first branch handles.
                    return super.onStartCommand(intent, flags, startId);
                }
            }
        }
    }

    @Override
    public final void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        this.stopSelf();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
