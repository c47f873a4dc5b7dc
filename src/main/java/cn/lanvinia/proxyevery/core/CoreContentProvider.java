/*
 * Exposes the four proxy servers to other processes through a single content URI, server_about,
 * where the selection string names a command and selectionArgs[0] names the server key. Queries
 * return small MatrixCursors holding a running flag, the tunnel state or traffic totals. Updates
 * toggle flags, stop a server, compare saved preferences with a running server's config to
 * broadcast a restart, or schedule recovery of the main process. onCreate must run first because
 * it fills the matcher and both key maps that every query and update reads; insert, delete and
 * getType do nothing.
 */
package cn.lanvinia.proxyevery.core;

import stats.ByteCounter;

import tasks.IndexedRunnable;

import app.callbacks.ProxyUtils;

import app.delegate.DelegateAdapter;

import prefs.PreferenceHelper;

import app.proxy.AuthConfig;
import app.proxy.HttpServer;
import app.proxy.RelayServer;
import app.proxy.ShadowServer;
import app.proxy.Socks5Server;
import app.proxy.TrafficCounter;

import app.proxy.service.ProviderHolder;
import app.proxy.service.ProviderPort;

import server.BaseServer;
import server.ProxyConfig;

import cn.lanvinia.proxyevery.R;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CoreContentProvider extends ContentProvider {

    /**
     * Only server_about is registered, with code 1; any other URI matches as NO_MATCH, so query
     * returns null and update returns 0 for it.
     */
    public final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH); // 创建 UriMatcher 对象
    /**
     * Maps the keys ht, s5, ss and tc to the server singletons; it is filled in onCreate and cast
     * to BaseServer on every lookup.
     */
    public final HashMap serviceStates = new HashMap();
    /**
     * Maps the same four keys to the ProviderHolder whose ProviderPort carries the serverType that
     * picks the branch in check_restart.
     */
    public final HashMap restartCheckers = new HashMap();
    /**
     * Single-column layout for the is_running and tunnel_state answers, each a one-row 0 or 1.
     */
    public static final String[] columnNames = { "v" };
    /**
     * Column order for net_info; the row is filled in this same order.
     */
    public static final String[] netInfoColumns = { "tr","ts","cr", "cs" };
    /**
     * Whitelist checked before any command runs; a selectionArgs[0] outside it makes query return
     * null and update return 0.
     */
    public final List serviceKeys = Arrays.asList("ht", "s5", "ss", "tc", "st", "aa");
    /**
     * Each port gets this provider and a serverType from 0 to 3, which must agree with the cases
     * in update: 0 is the HTTP branch, 1 SOCKS5, 2 Shadow, and anything else falls through to the
     * relay branch.
     */
    public final ProviderHolder
            httpRestartChecker = new ProviderHolder(new ProviderPort(CoreContentProvider.this,0)),
            socksRestartChecker = new ProviderHolder(new ProviderPort(CoreContentProvider.this,1)),
            shadowRestartChecker = new ProviderHolder(new ProviderPort(CoreContentProvider.this,2)),
            relayRestartChecker = new ProviderHolder(new ProviderPort(CoreContentProvider.this,3));

    /**
     * Registers the URI and binds the server singletons and the restart checkers under matching
     * keys; returning true tells the system the provider loaded.
     */
    public final boolean onCreate() {
        final String authority = "cn.lanvinia.proxyevery.core";
        // 添加 server_about 的匹配规则
        uriMatcher.addURI(authority, "server_about", 1);
        // 添加相应的服务
        serviceStates.put("ht", HttpServer.getInstance());
        serviceStates.put("s5", Socks5Server.getInstance());
        serviceStates.put("ss", ShadowServer.getInstance());
        serviceStates.put("tc", RelayServer.getInstance());

        restartCheckers.put("ht", httpRestartChecker);
        restartCheckers.put("s5", socksRestartChecker);
        restartCheckers.put("ss", shadowRestartChecker);
        restartCheckers.put("tc", relayRestartChecker);

        return true;
    }

    /**
     * Only code 1 is served; projection and sortOrder are ignored, the selection is the command,
     * and selectionArgs supplies the server key.
     */
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int uriCode = uriMatcher.match(uri);
        switch(uriCode) {
            // A missing selection means there is no command, so null is returned instead of a
            // cursor.
            case 1: return selection == null ? null : buildResultCursor(selection, selectionArgs);
            default: return null;
        }
    }

    /**
     * Builds the answer for one read command. For example, is_running with args {"s5"} returns
     * column v holding 1 while the SOCKS5 server runs and 0 otherwise; unknown commands or keys
     * give null.
     */
    private Cursor buildResultCursor(String cmd, String[] args) {
        String type = args[0];
        if (!serviceKeys.contains(type)) return null;

        switch (cmd) {
            case "is_running":
                BaseServer server = (BaseServer)serviceStates.get(type);
                MatrixCursor cursor = new MatrixCursor(columnNames);
                cursor.addRow(new Integer[]{server.running ? 1 : 0});
                return cursor;
            case "tunnel_state":
                MatrixCursor cursor1 = new MatrixCursor(columnNames);
                // tunnel_state ignores which server was named: the key only has to pass the
                // whitelist, and the value reflects whether DelegateAdapter currently holds a
                // value.
                cursor1.addRow(new Integer[]{DelegateAdapter.getInstance().hasValue() ? 1 : 0});
                return cursor1;
            case "net_info":
                BaseServer info = (BaseServer)serviceStates.get(type);
                ByteCounter byteCounter;
                final TrafficCounter tr;
                // Counters are read only from a running server that has a byte counter; otherwise
                // tr stays null and the caller gets null, not an empty cursor.
                if (info.running && (byteCounter = info.byteCounter) != null) {
                    tr = byteCounter.counter;
                } else {
                    tr = null;
                }
                MatrixCursor result = null;
                if (tr != null) {
                    result = new MatrixCursor(netInfoColumns);
                    // Values follow the column order: total upload, total download, then the
                    // amounts returned by the two take methods.
                    result.addRow(new Long[] { tr.uploadTotal, tr.downloadTotal, tr.takePendingUpload(), tr.takePendingDownload() });
                }
                return result;
            default:
                return null;

        }
    }

    /**
     * Insert and delete are not supported; they report nothing inserted and zero rows deleted.
     */
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }


    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * No MIME type is declared for the URI.
     */
    public final String getType(Uri uri) {
        return null;
    }

    /**
     * Handles the write commands. The selection names the command, selectionArgs[0] the server key
     * and, for sub_ and pass_tunnel, selectionArgs[1] the new flag as text. It returns 1 when a
     * command ran (for check_restart, only when a restart was broadcast) and 0 for an unknown URI,
     * key or command.
     */
    public final int update (Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int uriCode = uriMatcher.match(uri);
        switch(uriCode) {
            case 1:
                if (selection == null) return 0;
                final String type = selectionArgs[0];
                if (!serviceKeys.contains(type)) return 0;

                // Boolean.parseBoolean yields true only for "true" in any letter case, so "TRUE"
                // sets subscribed while "yes" or a missing value clears it.
                if (TextUtils.equals(selection, "sub_"))
                    ((BaseServer)serviceStates.get(selectionArgs[0])).subscribed = Boolean.parseBoolean(selectionArgs[1]);
                else if (TextUtils.equals(selection, "stop"))
                    ((BaseServer)serviceStates.get(selectionArgs[0])).stop();
                else if(TextUtils.equals(selection, "check_restart")) {
                    // The holder looked up by key decides, through its serverType, which server is
                    // checked.
                    final ProviderPort checker = ((ProviderHolder) restartCheckers.get(selectionArgs[0])).holder;
                    final ContentProvider provider = checker.provider;
                    // Stays false when the server is not running or its config or auth config is
                    // absent, so those cases return 0 without a broadcast.
                    boolean restarted = false;
                    // 当前设置与运行中服务的配置不一致时, 广播重启该服务
                    switch (checker.serverType) {
                        case 0: {
                            if (HttpServer.getInstance().running) {
                                ProxyConfig config = HttpServer.getInstance().config;
                                // Fallbacks for host and port come from string resources, so an
                                // unset preference is compared against those defaults.
                                boolean auth = PreferenceHelper.getBoolean(provider.getContext(), "httpAuth", false);
                                String username = PreferenceHelper.getString(provider.getContext(), "httpUsername", "");
                                String password = PreferenceHelper.getString(provider.getContext(), "httpPassword", "");
                                String ipAddress = PreferenceHelper.getString(provider.getContext(), "httpIpAddress",
                                        provider.getContext().getString(R.string.def_ip_address));
                                String portText = PreferenceHelper.getString(provider.getContext(), "httpPort",
                                        provider.getContext().getString(R.string.def_http_port));
                                if (config != null) {
                                    AuthConfig authConfig = config.authConfig;
                                    if (authConfig != null) {
                                        boolean enabled = authConfig.enabled;
                                        // A restart is triggered when the auth switch differs,
                                        // when it matches but the username or password differ
                                        // (credentials are compared even with auth off), or when
                                        // the host or port differ.
                                        if (auth != enabled || auth == enabled
                                                && (!TextUtils.equals(username, authConfig.username) || !TextUtils.equals(password, config.authConfig.password))
                                                || !TextUtils.equals(ipAddress, config.host)
                                                || !TextUtils.equals(portText, String.valueOf(config.port))) {
                                            // The broadcast action is the package name plus
                                            // .restart_server, and the type extra names which
                                            // server the receiver should restart.
                                            Intent intent = new Intent();
                                            intent.putExtra("type", "http");
                                            intent.setAction(provider.getContext().getPackageName() + ".restart_server");
                                            provider.getContext().sendBroadcast(intent);
                                            restarted = true;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 1: {
                            if (Socks5Server.getInstance().running) {
                                ProxyConfig config = Socks5Server.getInstance().config;
                                boolean auth = PreferenceHelper.getBoolean(provider.getContext(), "socksAuth", false);
                                String username = PreferenceHelper.getString(provider.getContext(), "socksUsername", "");
                                String password = PreferenceHelper.getString(provider.getContext(), "socksPassword", "");
                                String ipAddress = PreferenceHelper.getString(provider.getContext(), "socksIpAddress",
                                        provider.getContext().getString(R.string.def_ip_address));
                                String portText = PreferenceHelper.getString(provider.getContext(), "socksPort",
                                        provider.getContext().getString(R.string.def_socks5_port));
                                // SOCKS5 also restarts when the current sharing switch no longer
                                // matches the sharing flag stored in the running config.
                                boolean globalSwitch = ProxyUtils.isSharing();
                                if (config != null) {
                                    AuthConfig authConfig = config.authConfig;
                                    if (authConfig != null) {
                                        boolean enabled = authConfig.enabled;
                                        // The port check compares text: a saved "1080" equals a
                                        // config port of 1080, but a saved "01080" does not and
                                        // would trigger a restart.
                                        if (auth != enabled || auth == enabled
                                                && (!TextUtils.equals(username, authConfig.username) || !TextUtils.equals(password, config.authConfig.password))
                                                || !TextUtils.equals(ipAddress, config.host)
                                                || !TextUtils.equals(portText, String.valueOf(config.port))
                                                || globalSwitch != config.sharing) {
                                            Intent intent = new Intent();
                                            intent.putExtra("type", "socks5");
                                            intent.setAction(provider.getContext().getPackageName() + ".restart_server");
                                            provider.getContext().sendBroadcast(intent);
                                            restarted = true;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (ShadowServer.getInstance().running) {
                                ProxyConfig config = ShadowServer.getInstance().config;
                                String password = PreferenceHelper.getString(provider.getContext(), "password",
                                        provider.getContext().getString(R.string.def_password));
                                String encryption = PreferenceHelper.getString(provider.getContext(), "encryption",
                                        provider.getContext().getString(R.string.def_encryption_value));
                                String ipAddress = PreferenceHelper.getString(provider.getContext(), "ipAddress",
                                        provider.getContext().getString(R.string.def_ip_address));
                                String portText = PreferenceHelper.getString(provider.getContext(), "port",
                                        provider.getContext().getString(R.string.def_port));
                                boolean globalSwitch = ProxyUtils.isSharing();
                                // Shadow has no auth config, so only encryption, password, host,
                                // port and sharing are compared; a null config means no restart.
                                if (config != null && (!TextUtils.equals(encryption, config.encryption)
                                        || !TextUtils.equals(password, config.password)
                                        || !TextUtils.equals(ipAddress, config.host)
                                        || !TextUtils.equals(portText, String.valueOf(config.port))
                                        || globalSwitch != config.sharing)) {
                                    Intent intent = new Intent();
                                    intent.putExtra("type", "shadow");
                                    intent.setAction(provider.getContext().getPackageName() + ".restart_server");
                                    provider.getContext().sendBroadcast(intent);
                                    restarted = true;
                                }
                            }
                            break;
                        }
                        default: {
                            if (RelayServer.getInstance().running) {
                                ProxyConfig config = RelayServer.getInstance().config;
                                String remoteHost = PreferenceHelper.getString(provider.getContext(), "key_relay_remote_host", "");
                                String remotePort = PreferenceHelper.getString(provider.getContext(), "key_relay_remote_port", "");
                                String ipAddress = PreferenceHelper.getString(provider.getContext(), "relayIpAddress",
                                        provider.getContext().getString(R.string.def_ip_address));
                                String portText = PreferenceHelper.getString(provider.getContext(), "relayPort",
                                        provider.getContext().getString(R.string.def_relay_port));
                                boolean globalSwitch = ProxyUtils.isSharing();
                                if (config != null) {
                                    // The relay is left alone only when every field matches. A
                                    // config remotePort of 0 is compared as an empty string, so an
                                    // unset remote port preference "" counts as unchanged, while
                                    // "8080" matches a remotePort of 8080.
                                    boolean unchanged = TextUtils.equals(remoteHost, config.remoteHost)
                                            && TextUtils.equals(remotePort, config.remotePort != 0 ? String.valueOf(config.remotePort) : "")
                                            && TextUtils.equals(ipAddress, config.host)
                                            && TextUtils.equals(portText, String.valueOf(config.port))
                                            && globalSwitch == config.sharing;
                                    if (!unchanged) {
                                        Intent intent = new Intent();
                                        intent.putExtra("type", "relay");
                                        intent.setAction(provider.getContext().getPackageName() + ".restart_server");
                                        provider.getContext().sendBroadcast(intent);
                                        restarted = true;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    // The row count tells the caller whether a restart broadcast was sent.
                    return restarted ? 1 : 0;
                }
                else if (TextUtils.equals(selection, "pass_tunnel")) {
                    // Sets passShare from selectionArgs[1], parsed the same way as sub_; with no
                    // config nothing changes, but 1 is still returned.
                    final ProxyConfig config = ((BaseServer) serviceStates.get(selectionArgs[0])).config;
                    if (config != null) config.passShare = Boolean.parseBoolean(selectionArgs[1]);
                } else if(TextUtils.equals(selection, "crash_restart_main")) {
                    // Logs the event to Firebase Analytics with this provider's context, then
                    // posts IndexedRunnable to the main thread after 1000 ms.
                    FirebaseAnalytics.getInstance(getContext()).logEvent("event_main_process_oom", null);
                    new Handler(Looper.getMainLooper()).postDelayed(new IndexedRunnable(19, this), 1_000);
                } else return 0;
                return 1;
            default:
                return 0;
        }
    }
}
