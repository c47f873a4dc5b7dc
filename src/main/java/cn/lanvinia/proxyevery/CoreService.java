/*
 * Runs an Android service that starts, restarts and stops singleton proxy servers (HTTP, SOCKS5,
 * Shadowsocks, relay) and a local server on port 9853, driven by command tokens in start intents.
 * onStartCommand reads shared preferences into ServerConfig objects, starts the requested servers,
 * puts the service in the foreground with a status notification and may bind an external
 * tunnel-sharing service. A broadcast receiver handles notification taps, connectivity changes and
 * restart requests, and reapplies saved settings to running servers. The applyConfig flag blocks
 * those restarts for one second after a start command. The stop helpers and scheduleStopIfIdle
 * tear down the tunnel binding, and stop the service, once no server is left running.
 */
package cn.lanvinia.proxyevery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.MessageQueue;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import b.i.d.f_2;

import app.common.util.prefs.Prefs;

import cn.lanvinia.proxyevery.autowork.APSWorkManger;

import com.google.firebase.analytics.FirebaseAnalytics;

import core.proxy.server.base.Authentication;
import core.proxy.server.base.ConnectionRegistry;
import core.proxy.server.base.HttpServer;
import core.proxy.server.base.LocalServer;
import core.proxy.server.base.RelayServer;
import core.proxy.server.base.ShadowsocksServer;
import core.proxy.server.base.Socks5Server;
import core.proxy.server.base.TunnelChannel;
import core.proxy.server.base.TunnelShareService;
import core.proxy.server.base.config.ServerConfig;
import core.proxy.server.base.event.ServerStateEvent;
import core.proxy.server.base.tunnel.TunnelCallback;
import core.proxy.server.base.tunnel.TunnelManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CoreService extends Service {

    /**
     * Set by buildNotification and reused by updateNotification; while it is still null,
     * updateNotification returns at once without posting anything.
     */
    public f_2 notificationBuilder;

    /**
     * Main-looper handler that runs all delayed work: the start check, connectivity restarts,
     * notification refreshes, failure toasts and idle checks. Because the same Runnable instances
     * are posted here, they can be removed and reposted to debounce bursts.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * While false, every start*Server restart method does nothing. onStartCommand clears it after
     * each start branch and sets it back to true 1000 ms later, so a connectivity broadcast in
     * that window does not restart a server that was just started.
     */
    public boolean applyConfig = true;

    /**
     * True from onCreate until onDestroy; the delayed runnables check it so they do nothing once
     * the service has been destroyed.
     */
    public boolean running = false;
    /**
     * Keeps the start analytics event to at most one per service instance.
     */
    public boolean analyticsLogged = false;
    /**
     * Posted 2500 ms after onCreate and removed by onStartCommand, so it only runs when no start
     * command arrived in that time. With auto start enabled it schedules background work and keeps
     * the service unless all three main servers are down; otherwise it stops the service and ends
     * the process.
     */
    public Runnable delayedStartCheck = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            boolean enabled = Prefs.getBoolean(CoreService.this, "key_auto_start_setting", false);
            if (enabled) {
                APSWorkManger.Companion.schedule(CoreService.this);
                // Returning false removes the idle handler after one call, so the server check
                // runs once, after the messages already queued have been handled.
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        if (!running) {
                            return false;
                        }
                        // The relay server is not checked here, so a service running only the
                        // relay is stopped.
                        if (!ShadowsocksServer.getInstance().running && !HttpServer.getInstance().running
                                && !Socks5Server.getInstance().running) {
                            stopSelf();
                        }
                        return false;
                    }
                });
                return;
            }

            // stopSelf comes first; the process is killed only when the main queue next goes idle,
            // after the messages already queued have been processed.
            stopSelf();
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return false;
                }
            });
        }
    };

    /**
     * Handles four actions: both notification actions open MainActivity; connectivity changes are
     * debounced; restart_server restarts the server named by the "type" extra. Intents with no
     * action, a missing type or an unknown type are ignored.
     */
    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            if (action.equals("com.github.brarovo.proxyserver.core_server_notification")
                    || action.equals("cn.lanvinia.proxyevery.self.core_server_notification")) {
                Intent intent1 = new Intent(CoreService.this, MainActivity.class);
                // A Service is not an Activity context, so starting an activity from here needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Removing before reposting collapses a burst of connectivity broadcasts into a
                // single restart pass, 250 ms after the last one.
                handler.removeCallbacks(connectivityRunnable);
                handler.postDelayed(connectivityRunnable, 250);
            } else if (action.equals(getPackageName() + ".restart_server")) {
                String type = intent.getStringExtra("type");
                if (type == null) {
                    return;
                }
                // Shadow and socks5 also restart the local server; http and relay restart only
                // their own server. Each start* call still requires the server to be running and
                // applyConfig to be true.
                switch (type) {
                    case "shadow":
                        startShadowServer();
                        startLocalServer();
                        break;
                    case "socks5":
                        startSocksServer();
                        startLocalServer();
                        break;
                    case "http":
                        startHttpServer();
                        break;
                    case "relay":
                        startRelayServer();
                        break;
                }
            }
        }
    };

    /**
     * Every start* method restarts only servers that are already running, and only while
     * applyConfig is true. This pass therefore reapplies the current preferences to running
     * servers after a network change and never starts a stopped one.
     */
    public Runnable connectivityRunnable = () -> {
        if (!running) {
            return;
        }
        startHttpServer();
        startSocksServer();
        startShadowServer();
        startLocalServer();
        startRelayServer();
    };

    /**
     * Builds the text from the running label plus one tip per running server, in the order HTTP,
     * SOCKS5, Shadowsocks, relay, joined by " | ". For example, with HTTP and relay running the
     * text is running + http tip + " | " + relay tip. It is posted under id 1, the id given to
     * startForeground, and errors from notify are swallowed.
     */
    public final void updateNotification() {
        if (notificationBuilder == null) return;
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.notification_running));
        // Despite its name, this is true once any tip has been appended; each later tip then adds
        // a " | " separator before itself.
        boolean first = false;
        if (HttpServer.getInstance().running) {
            builder.append(getString(R.string.notification_tip_http));
            first = true;
        }
        if (Socks5Server.getInstance().running) {
            if (first) {
                builder.append(" | ");
            }
            builder.append(getString(R.string.notification_tip_socks5));
            first = true;
        }
        if (ShadowsocksServer.getInstance().running) {
            if (first) {
                builder.append(" | ");
            }
            builder.append(getString(R.string.notification_tip_shadowsocks));
            first = true;
        }
        if (RelayServer.getInstance().running) {
            if (first) {
                builder.append(" | ");
            }
            builder.append(getString(R.string.notification_tip_relay));
        }
        notificationBuilder.d(8, true);
        notificationBuilder.b(builder.toString());
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Id 1 matches startForeground(1, ...), so this replaces the foreground notification
            // in place.
            notificationManager.notify(1, notificationBuilder.a());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Composes the same status text as updateNotification and creates the notification channel on
     * API 26 and later. Tapping the notification sends the core_server_notification broadcast,
     * which stateReceiver turns into opening MainActivity. The builder is kept in
     * notificationBuilder, so later updates change the same notification.
     */
    public Notification buildNotification() {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.notification_running));
        boolean first = false;
        if (HttpServer.getInstance().running) {
            builder.append(getString(R.string.notification_tip_http));
            first = true;
        }
        if (Socks5Server.getInstance().running) {
            if (first) {
                builder.append(" | ");
            }
            builder.append(getString(R.string.notification_tip_socks5));
            first = true;
        }
        if (ShadowsocksServer.getInstance().running) {
            if (first) {
                builder.append(" | ");
            }
            builder.append(getString(R.string.notification_tip_shadowsocks));
            first = true;
        }
        if (RelayServer.getInstance().running) {
            if (first) {
                builder.append(" | ");
            }
            builder.append(getString(R.string.notification_tip_relay));
        }
        // Notification channels exist only from API 26. The channel id and name are both the
        // package name, with high importance and no sound; creating a channel that already exists
        // again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(getPackageName(), getPackageName(), NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setSound(null, null);
            mChannel.setLightColor(Color.RED);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(mChannel);
        }
        // Request code 0 with a fixed action means every rebuild reuses the same PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, new Intent("cn.lanvinia.proxyevery.self.core_server_notification"), PendingIntent.FLAG_UPDATE_CURRENT);
        f_2 builder1 = new f_2(this, getPackageName());
        builder1.c(getString(R.string.notification_title));
        builder1.b(builder.toString());
        builder1.d(2, true);
        builder1.N.icon = R.mipmap.ic_launcher;
        long mCurCal = System.currentTimeMillis();
        builder1.N.when = mCurCal;
        builder1.z = "service";
        builder1.d(8, true);
        builder1.f = pIntent;
        notificationBuilder = builder1;
        return builder1.a();
    }

    /**
     * Wi-Fi lock of type WIFI_MODE_FULL_HIGH_PERF, acquired in onCreate and released at the end of
     * onDestroy, so Wi-Fi stays up while the service exists.
     */
    public WifiManager.WifiLock wifiLock;

    /**
     * Refreshes only while HTTP, SOCKS5 or Shadowsocks is running; a running relay server alone
     * does not trigger a refresh.
     */
    public void updateNotificationIfRunning() {
        if (Socks5Server.getInstance().running || HttpServer.getInstance().running
                || ShadowsocksServer.getInstance().running) {
            updateNotification();
        }
    }

    /**
     * Kept as a single instance so onEventServerStateChanged can remove a pending refresh before
     * posting a new one.
     */
    public Runnable updateTask = this::updateNotificationIfRunning;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Order matters here: running is set before anything is posted, the receiver is registered
     * before any broadcast can matter, and serviceTag must exist before bindTunnelService can
     * register with the remote service.
     */
    @Override
    public void onCreate() {
        {
            EventBus.b().j(this);
            super.onCreate();
            if (!analyticsLogged) {
                FirebaseAnalytics.getInstance(this).a("event_click_start_core_service", null);
                analyticsLogged = true;
            }
            running = true;
            //注册广播接受者
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.lanvinia.proxyevery.self.core_server_notification");
            filter.addAction("com.github.brarovo.proxyserver.core_server_notification");
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(getPackageName() + ".restart_server");
            // The flagged overload exists from API 33. RECEIVER_NOT_EXPORTED stops other apps from
            // sending these actions, while system broadcasts such as CONNECTIVITY_ACTION still
            // arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(stateReceiver, filter);
            }
            // Package name plus the creation time in milliseconds, unique per service instance. It
            // identifies this client when registering, setting the callback and unregistering with
            // the remote tunnel service.
            serviceTag = getPackageName() + "-" + System.currentTimeMillis();

            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "proxy_wifi_lock");
            // The lock is acquired only when createWifiLock returned one, and onDestroy releases
            // it under the same check.
            if (wifiLock != null) {
                wifiLock.acquire();
            }
            handler.postDelayed(delayedStartCheck, 2500);
        }
    }

    /**
     * Removing delayedStartCheck first means any start intent, even one without a command, cancels
     * the idle shutdown. "|bind|" binds the tunnel, "|unbind|" tears down the tunnel and the local
     * server but leaves the proxy servers running, and "|stop|" stops the service. Any other
     * string is scanned for tokens.
     */
    @Override
    public int onStartCommand(Intent intent1, int flags, int startId) {
        {
            handler.removeCallbacks(delayedStartCheck);
            // A null intent or a missing command returns START_NOT_STICKY without touching any
            // server.
            if (intent1 == null) {
                return START_NOT_STICKY;
            }
            String command = intent1.getStringExtra("command");
            boolean isFromUserAction = intent1.getBooleanExtra("isFromUserAction", false);
            if (command == null) {
                return START_NOT_STICKY;
            }
            // Each stop token overwrites this value, so only the last stop token's result counts.
            // For example, "|-http||-socks5|" with only those two servers running gives false from
            // stopHttpServer and then true from stopSocksServer. Each helper also calls stopSelf
            // itself.
            boolean shouldStop = false;
            switch (command) {
                case "|bind|":
                    bindTunnelService(false, false);
                    break;
                case "|unbind|":
                    stopAllServers();
                    break;
                case "|stop|":
                    stopSelf();
                    shouldStop = true;
                    break;
                // Tokens are matched by substring, so one command may carry several, such as
                // "|http||socks5|". The leading "-" keeps "|-http|" from matching "|http|". Within
                // a server, the start token wins over the stop token.
                default:
                    //http
                    if (command.contains("|http|")) {
                        // A server that is already running is not restarted; only the foreground
                        // notification and the tunnel binding are repeated.
                        if (!HttpServer.getInstance().running) {
                            String httpAddress = PreferenceManager.getDefaultSharedPreferences(this)
                                    .getString("httpIpAddress", getString(R.string.def_ip_address));
                            String httpPortString = PreferenceManager.getDefaultSharedPreferences(this)
                                    .getString("httpPort", getString(R.string.def_http_port));
                            // An empty stored port falls back to the default; a non-numeric one
                            // makes parseInt throw inside the try below.
                            if (TextUtils.isEmpty(httpPortString)) {
                                httpPortString = getString(R.string.def_http_port);
                            }

                            Authentication.Credentials authInfo = new Authentication.Credentials();
                            authInfo.enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("httpAuth", false);
                            authInfo.username = PreferenceManager.getDefaultSharedPreferences(this).getString("httpUsername", "");
                            authInfo.password = PreferenceManager.getDefaultSharedPreferences(this).getString("httpPassword", "");

                            // The header is built even when auth is disabled. It is "Basic " plus
                            // the Base64 of "username:password" without line wraps; for example,
                            // user "a" and password "b" give "Basic YTpi". getBytes uses the
                            // platform default charset.
                            String plainUserPass = authInfo.username + ":" + authInfo.password;
                            String auth = "Basic " + Base64.encodeToString(plainUserPass.getBytes(), Base64.NO_WRAP);
                            authInfo.basicHeader = auth;

                            try {
                                int serverPort = Integer.parseInt(httpPortString);
                                ServerConfig config = new ServerConfig(null);
                                config.host = httpAddress;
                                config.password = null;
                                config.port = serverPort;
                                config.method = null;
                                config.auth = authInfo;
                                config.forwardPort = 0;
                                config.fromUserAction = isFromUserAction;
                                config.remoteHost = null;
                                config.remotePort = 0;
                                config.passShare = false;
                                HttpServer.getInstance().start(config);
                            } catch (Exception e) {
                                handler.postDelayed(() -> Toast.makeText(CoreService.this, R.string.tip_start_fail, Toast.LENGTH_LONG).show(), 500);
                                Prefs.putBoolean(this, "key_http_auto", false);
                            }
                        }
                        // Runs even when the start failed; the notification lists only the servers
                        // running at build time.
                        startForeground(1, buildNotification());
                        // Passes true as isFromUserAction whatever the intent extra says, so the
                        // binding is skipped when checkAutoStart is off.
                        bindTunnelService(true, false);
                        applyConfig = false;
                    } else if (command.contains("|-http|")) {
                        // Tracked HTTP connections are cleared before the server stops;
                        // stopHttpServer then decides whether the whole service stops.
                        ConnectionRegistry.getInstance().clear("http");
                        shouldStop = stopHttpServer();
                    }
                    //socks5
                    if (command.contains("|socks5|")) {
                        if (!Socks5Server.getInstance().running) {
                            String socksAddress = PreferenceManager.getDefaultSharedPreferences(this)
                                    .getString("socksIpAddress", getString(R.string.def_ip_address));
                            String portString = PreferenceManager.getDefaultSharedPreferences(this)
                                    .getString("socksPort", getString(R.string.def_socks5_port));
                            // Same empty-port fallback as HTTP; parse errors are caught below and
                            // set "key_socks5_auto" to false.
                            if (TextUtils.isEmpty(portString)) {
                                portString = getString(R.string.def_socks5_port);
                            }
                            // Unlike HTTP, no Basic header is set on the SOCKS5 credentials.
                            Authentication.Credentials authInfo = new Authentication.Credentials();
                            authInfo.enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("socksAuth", false);
                            authInfo.username = PreferenceManager.getDefaultSharedPreferences(this).getString("socksUsername", "");
                            authInfo.password = PreferenceManager.getDefaultSharedPreferences(this).getString("socksPassword", "");
                            try {
                                int port = Integer.parseInt(portString);
                                ServerConfig config = new ServerConfig(null);
                                config.host = socksAddress;
                                config.password = null;
                                config.port = port;
                                config.method = null;
                                config.auth = authInfo;
                                config.forwardPort = 0;
                                config.fromUserAction = isFromUserAction;
                                config.remoteHost = null;
                                config.remotePort = 0;
                                config.passShare = false;
                                Socks5Server.getInstance().start(config);
                            } catch (Exception e) {
                                handler.postDelayed(() -> Toast.makeText(CoreService.this, R.string.tip_start_fail, Toast.LENGTH_LONG).show(), 500);
                                Prefs.putBoolean(this, "key_socks5_auto", false);
                            }
                        }
                        startForeground(1, buildNotification());
                        bindTunnelService(true, false);
                        applyConfig = false;
                    } else {
                        if (command.contains("|-socks5|")) {
                            ConnectionRegistry.getInstance().clear("socks5");
                            shouldStop = stopSocksServer();
                        }
                    }
                    //shadow
                    if (command.contains("|shadow|")) {
                        if (!ShadowsocksServer.getInstance().running) {
                            // Shadowsocks reads the unprefixed keys "ipAddress", "port",
                            // "password" and "encryption"; it sets no auth but passes a password
                            // and method.
                            String ipAddress = PreferenceManager.getDefaultSharedPreferences(this)
                                    .getString("ipAddress", getString(R.string.def_ip_address));
                            String portString = PreferenceManager.getDefaultSharedPreferences(this)
                                    .getString("port", getString(R.string.def_port));
                            if (TextUtils.isEmpty(portString)) {
                                portString = getString(R.string.def_port);
                            }
                            String password = PreferenceManager.getDefaultSharedPreferences(this)
                                    .getString("password", getString(R.string.def_password));
                            String encryption = PreferenceManager.getDefaultSharedPreferences(this)
                                    .getString("encryption", getString(R.string.def_encryption_value));

                            try {
                                int port = Integer.parseInt(portString);
                                ServerConfig config = new ServerConfig(null);
                                config.host = ipAddress;
                                config.password = password;
                                config.port = port;
                                config.method = encryption;
                                config.auth = null;
                                config.forwardPort = 0;
                                config.fromUserAction = isFromUserAction;
                                config.remoteHost = null;
                                config.remotePort = 0;
                                config.passShare = false;
                                ShadowsocksServer.getInstance().start(config);
                            } catch (Exception e) {
                                handler.postDelayed(() -> Toast.makeText(CoreService.this, R.string.tip_start_fail, Toast.LENGTH_LONG).show(), 500);
                                // A failed start sets "key_shadow_auto" to false and shows the
                                // toast after 500 ms.
                                Prefs.putBoolean(this, "key_shadow_auto", false);
                            }
                        }
                        startForeground(1, buildNotification());
                        bindTunnelService(true, false);
                        applyConfig = false;
                    } else {
                        if (command.contains("|-shadow|")) {
                            ConnectionRegistry.getInstance().clear("shadow");
                            shouldStop = stopShadowServer();
                        }
                    }
                    //relay
                    if (command.contains("|relay|")) {
                        if (!RelayServer.getInstance().running) {
                            String address = PreferenceManager.getDefaultSharedPreferences(this)
                                    .getString("relayIpAddress", getString(R.string.def_ip_address));
                            String portString = PreferenceManager.getDefaultSharedPreferences(this)
                                    .getString("relayPort", getString(R.string.def_relay_port));
                            if (TextUtils.isEmpty(portString)) {
                                portString = getString(R.string.def_relay_port);
                            }
                            // Relay settings come from Prefs rather than the default preferences
                            // used for the address and local port.
                            String remoteHost = Prefs.getString(this, "key_relay_remote_host", "");
                            String remotePort = Prefs.getString(this, "key_relay_remote_port", "");
                            boolean passShare = Prefs.getBoolean(this, "key_relay_pass_share", false);

                            // If the remote host or port is empty, nothing starts and no toast is
                            // shown. The foreground notification and binding below still happen.
                            if (!TextUtils.isEmpty(remoteHost) && !TextUtils.isEmpty(remotePort)) {
                                try {
                                    int localPort = Integer.parseInt(portString);
                                    // A non-numeric remote port throws here and takes the same
                                    // failure path as a bad local port.
                                    int remoteP = Integer.parseInt(remotePort);
                                    ServerConfig config = new ServerConfig(null);
                                    config.host = address;
                                    config.password = null;
                                    config.port = localPort;
                                    config.method = null;
                                    config.auth = null;
                                    config.forwardPort = 0;
                                    config.fromUserAction = isFromUserAction;
                                    config.remoteHost = remoteHost;
                                    config.remotePort = remoteP;
                                    config.passShare = passShare;
                                    RelayServer.getInstance().start(config);
                                } catch (Exception e) {
                                    handler.postDelayed(() -> Toast.makeText(CoreService.this, R.string.tip_start_fail, Toast.LENGTH_LONG).show(), 500);
                                    Prefs.putBoolean(this, "key_relay_auto", false);
                                }
                            }
                        }
                        startForeground(1, buildNotification());
                        // The second argument is true, so the tunnel is bound only when
                        // "key_relay_pass_share" is on.
                        bindTunnelService(true, true);
                        applyConfig = false;
                    } else {
                        if (command.contains("|-relay|")) {
                            // Relay stop does not go through a helper: it stops the server, queues
                            // the idle check, then stops the service only if HTTP, SOCKS5 and
                            // Shadowsocks are all down.
                            ConnectionRegistry.getInstance().clear("relay");
                            RelayServer.getInstance().stop();
                            scheduleStopIfIdle();
                            // only the check below decides whether to stop here
                            shouldStop = false;
                            if (!Socks5Server.getInstance().running && !ShadowsocksServer.getInstance().running
                                    && !HttpServer.getInstance().running) {
                                stopSelf();
                                shouldStop = true;
                            }
                        }
                    }
                    // Queued for every token command, even one that started nothing, so
                    // applyConfig returns to true one second later.
                    handler.postDelayed(() -> {
                        applyConfig = true;
                    }, 1000);
                    break;
            }
            // Stopping returns START_NOT_STICKY, so the system does not recreate the service.
            // Otherwise the notification is refreshed after 500 ms, and the default Service result
            // is returned.
            if (shouldStop) {
                stopSelf();
                return START_NOT_STICKY;
            } else {
                handler.postDelayed(() -> updateNotification(), 500);
            }
            return super.onStartCommand(intent1, flags, startId);
        }
    }

    public final void startLocalServer() {
        if (LocalServer.INSTANCE.running && applyConfig) {
            ServerConfig config = new ServerConfig(null);
            config.host = "127.0.0.1";
            config.password = null;
            config.port = 9853;
            config.method = null;
            config.auth = null;
            config.forwardPort = 0;
            config.fromUserAction = false;
            config.remoteHost = null;
            config.remotePort = 0;
            config.passShare = false;
            LocalServer.INSTANCE.restart(config);
        }
    }

    /**
     * Restarts a running HTTP server with the current preferences and the same Basic header rule
     * as onStartCommand. A non-numeric port throws NumberFormatException out of this method,
     * because nothing here catches it.
     */
    public final void startHttpServer() {
        if (HttpServer.getInstance().running && applyConfig) {
            String httpAddress = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("httpIpAddress", getString(R.string.def_ip_address));
            String httpPortString = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("httpPort", getString(R.string.def_http_port));
            if (TextUtils.isEmpty(httpPortString)) {
                httpPortString = getString(R.string.def_http_port);
            }
            Authentication.Credentials authInfo = new Authentication.Credentials();
            authInfo.enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("httpAuth", false);
            authInfo.username = PreferenceManager.getDefaultSharedPreferences(this).getString("httpUsername", "");
            authInfo.password = PreferenceManager.getDefaultSharedPreferences(this).getString("httpPassword", "");
            String plainUserPass = authInfo.username + ":" + authInfo.password;
            String auth = "Basic " + Base64.encodeToString(plainUserPass.getBytes(), Base64.NO_WRAP);
            authInfo.basicHeader = auth;
            int port = Integer.parseInt(httpPortString);
            ServerConfig config = new ServerConfig(null);
            config.host = httpAddress;
            config.password = null;
            config.port = port;
            config.method = null;
            config.auth = authInfo;
            config.forwardPort = 0;
            // Restarts always pass fromUserAction false.
            config.fromUserAction = false;
            config.remoteHost = null;
            config.remotePort = 0;
            config.passShare = false;
            HttpServer.getInstance().restart(config);
        }
    }

    /**
     * Returns before restarting when the remote host or port is empty, so a running relay keeps
     * its previous configuration.
     */
    public final void startRelayServer() {
        if (RelayServer.getInstance().running && applyConfig) {
            String address = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("relayIpAddress", getString(R.string.def_ip_address));
            String portString = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("relayPort", getString(R.string.def_relay_port));
            if (TextUtils.isEmpty(portString)) {
                portString = getString(R.string.def_relay_port);
            }
            String remoteHost = Prefs.getString(this, "key_relay_remote_host", "");
            String remotePort = Prefs.getString(this, "key_relay_remote_port", "");
            if (TextUtils.isEmpty(remoteHost) || TextUtils.isEmpty(remotePort)) {
                return;
            }
            boolean passShare = Prefs.getBoolean(this, "key_relay_pass_share", false);
            int localPort = Integer.parseInt(portString);
            int remoteP = Integer.parseInt(remotePort);
            ServerConfig config = new ServerConfig(null);
            config.host = address;
            config.password = null;
            config.port = localPort;
            config.method = null;
            config.auth = null;
            config.forwardPort = 0;
            config.fromUserAction = false;
            config.remoteHost = remoteHost;
            config.remotePort = remoteP;
            config.passShare = passShare;
            RelayServer.getInstance().restart(config);
        }
    }

    /**
     * Restarts a running Shadowsocks server with the current preferences. Here forwardPort is
     * 9853, the local server's port, whereas the first start in onStartCommand passes 0.
     */
    public final void startShadowServer() {
        if (ShadowsocksServer.getInstance().running && applyConfig) {
            String ipAddress = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("ipAddress", getString(R.string.def_ip_address));
            String portString = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("port", getString(R.string.def_port));
            if (TextUtils.isEmpty(portString)) {
                portString = getString(R.string.def_port);
            }
            String password = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("password", getString(R.string.def_password));
            String encryption = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("encryption", getString(R.string.def_encryption_value));

            int port = Integer.parseInt(portString);
            ServerConfig config = new ServerConfig(null);
            config.host = ipAddress;
            config.password = password;
            config.port = port;
            config.method = encryption;
            config.auth = null;
            config.forwardPort = 9853;
            config.fromUserAction = false;
            config.remoteHost = null;
            config.remotePort = 0;
            config.passShare = false;
            ShadowsocksServer.getInstance().restart(config);
        }
    }

    /**
     * Restarts a running SOCKS5 server with the current address, port and credentials; a bad port
     * throws out of this method.
     */
    public final void startSocksServer() {
        if (Socks5Server.getInstance().running && applyConfig) {
            String socksAddress = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("socksIpAddress", getString(R.string.def_ip_address));
            String portString = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("socksPort", getString(R.string.def_socks5_port));
            if (TextUtils.isEmpty(portString)) {
                portString = getString(R.string.def_socks5_port);
            }
            Authentication.Credentials authInfo = new Authentication.Credentials();
            authInfo.enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("socksAuth", false);
            authInfo.username = PreferenceManager.getDefaultSharedPreferences(this).getString("socksUsername", "");
            authInfo.password = PreferenceManager.getDefaultSharedPreferences(this).getString("socksPassword", "");
            int port = Integer.parseInt(portString);
            ServerConfig config = new ServerConfig(null);
            config.host = socksAddress;
            config.password = null;
            config.port = port;
            config.method = null;
            config.auth = authInfo;
            config.forwardPort = 0;
            config.fromUserAction = false;
            config.remoteHost = null;
            config.remotePort = 0;
            config.passShare = false;
            Socks5Server.getInstance().restart(config);
        }
    }

    /**
     * Stops HTTP and queues the idle check. It stops the service and returns true only when
     * SOCKS5, Shadowsocks and relay are all down; for example, if only HTTP was running it returns
     * true.
     */
    public final boolean stopHttpServer() {
        HttpServer.getInstance().stop();
        scheduleStopIfIdle();
        if (!Socks5Server.getInstance().running && !ShadowsocksServer.getInstance().running
                && !RelayServer.getInstance().running) {
            stopSelf();
            return true;
        }
        return false;
    }

    /**
     * Same pattern for Shadowsocks: returns true and stops the service when HTTP, SOCKS5 and relay
     * are all down.
     */
    public final boolean stopShadowServer() {
        ShadowsocksServer.getInstance().stop();
        scheduleStopIfIdle();
        if (!HttpServer.getInstance().running && !Socks5Server.getInstance().running
                && !RelayServer.getInstance().running) {
            stopSelf();
            return true;
        }
        return false;
    }

    /**
     * Same pattern for SOCKS5: returns true and stops the service when HTTP, Shadowsocks and relay
     * are all down.
     */
    public final boolean stopSocksServer() {
        Socks5Server.getInstance().stop();
        scheduleStopIfIdle();
        if (!HttpServer.getInstance().running && !ShadowsocksServer.getInstance().running
                && !RelayServer.getInstance().running) {
            stopSelf();
            return true;
        }
        return false;
    }

    /**
     * Unregisters from the remote service before unbinding, then resets TunnelManager, clears
     * every tracked connection and stops the local server. It does not stop the HTTP, SOCKS5,
     * Shadowsocks or relay servers.
     */
    public final void stopAllServers() {
        releaseRemoteService();
        try {
            if (serviceConnection != null) {
                // Errors from unbinding, such as when the service was never bound, are printed and
                // ignored.
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing the connection lets a later bindTunnelService bind again.
        serviceConnection = null;
        TunnelManager.getInstance().reset();
        ConnectionRegistry.getInstance().clear("all");
        LocalServer.INSTANCE.stop();
    }

    /**
     * Unregisters serviceTag and drops the reference, ignoring any error, so a second call does
     * nothing.
     */
    public final void releaseRemoteService() {
        if (remoteService == null) {
            return;
        }
        try {
            remoteService.unregister(serviceTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        remoteService = null;
    }

    /**
     * Pass-share binding needs "key_relay_pass_share" on. Either kind skips when checkAutoStart is
     * false and isFromUserAction is true. For example, "|bind|" passes false and binds whatever
     * checkAutoStart says. Only one connection exists at a time.
     */
    public final void bindTunnelService(boolean isFromUserAction, boolean orPassShare) {
        boolean autoCheck = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkAutoStart", true);
        if (!orPassShare) {
            if (!autoCheck && isFromUserAction) {
                return;
            }
        } else {
            if (!Prefs.getBoolean(CoreService.this, "key_relay_pass_share", false)) {
                return;
            }
            if (!autoCheck && isFromUserAction) {
                return;
            }
        }

        // A non-null connection means a bind is already done or in progress, so a second bind is
        // never started.
        if (serviceConnection != null) {
            return;
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    remoteService = TunnelShareService.Stub.asInterface(service);
                    TunnelChannel connectionInfo = remoteService.register(serviceTag);
                    TunnelManager manager = TunnelManager.getInstance();
                    // The callback is created lazily under the manager's lock, so the channel
                    // assignment and the lookup below see the same instance.
                    synchronized (manager) {
                        if (manager.callback == null) {
                            manager.callback = new TunnelCallback();
                        }
                        manager.callback.channel = connectionInfo;
                    }
                    // Returns the same callback that received the channel above, unless
                    // TunnelManager was reset in between.
                    TunnelManager manager1 = TunnelManager.getInstance();
                    TunnelCallback callback;
                    synchronized (manager1) {
                        if (manager1.callback == null) {
                            manager1.callback = new TunnelCallback();
                        }
                        callback = manager1.callback;
                    }
                    remoteService.setCallback(serviceTag, callback);
                    ConnectionRegistry.getInstance().clear("all");
                    try {
                        ServerConfig config = new ServerConfig(null);
                        config.host = null;
                        config.password = null;
                        config.port = 9853;
                        config.method = null;
                        config.auth = null;
                        config.forwardPort = 0;
                        config.fromUserAction = false;
                        config.remoteHost = null;
                        config.remotePort = 0;
                        config.passShare = false;
                        // A failure starting the local server is printed but keeps the remote
                        // registration in place.
                        LocalServer.INSTANCE.start(config);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    stopAllServers();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                releaseRemoteService();
                TunnelManager.getInstance().reset();
                serviceConnection = null;
                LocalServer.INSTANCE.stop();
            }
        };

        Intent intent = new Intent();
        // An explicit intent naming a service in another package; BIND_AUTO_CREATE starts that
        // service if it is not already running.
        intent.setClassName("com.github.brarovo.tunnelshare", "com.github.brarovo.tunnelshare.MainService");
        try {
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
            // If bindService throws, the connection is cleared and the tunnel state reset so a
            // later call can retry.
            serviceConnection = null;
            TunnelManager.getInstance().reset();
            e.printStackTrace();
        }
    }

    /**
     * True while an idle check is queued, so repeated stop calls within 500 ms share a single
     * check.
     */
    public boolean stopPending = false;

    /**
     * After 500 ms, does nothing if HTTP, SOCKS5 or Shadowsocks is running. Otherwise it calls
     * stopAllServers unless pass-share is on and the relay is still running. For example, with
     * pass-share on and relay running the tunnel is kept; with pass-share off it is torn down even
     * if relay runs.
     */
    public final void scheduleStopIfIdle() {
        if (stopPending) {
            return;
        }
        stopPending = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopPending = false;
                if (HttpServer.getInstance().running || Socks5Server.getInstance().running
                        || ShadowsocksServer.getInstance().running) {
                    return;
                }

                boolean orPassShare = Prefs.getBoolean(CoreService.this, "key_relay_pass_share", false);
                // This is the same as !orPassShare || !relayRunning.
                if (!orPassShare || (!RelayServer.getInstance().running && orPassShare)) {
                    stopAllServers();
                }
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(delayedStartCheck);

        EventBus.b().l(this);
        running = false;
        stopHttpServer();
        stopSocksServer();
        stopShadowServer();
        RelayServer.getInstance().stop();
        stopAllServers();
        try {
            unregisterReceiver(stateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();

        if (wifiLock != null) {
            wifiLock.release();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventServerStateChanged(ServerStateEvent event) {
        handler.removeCallbacks(updateTask);
        handler.postDelayed(updateTask, 500);
    }

    /**
     * Set once in onCreate; identifies this instance to the remote tunnel service.
     */
    public String serviceTag;
    /**
     * Non-null from the start of a bind until stopAllServers, a disconnect or a failed bind clears
     * it.
     */
    public ServiceConnection serviceConnection;
    /**
     * Set in onServiceConnected and cleared by releaseRemoteService; null while no remote service
     * is connected.
     */
    public TunnelShareService remoteService;
}
