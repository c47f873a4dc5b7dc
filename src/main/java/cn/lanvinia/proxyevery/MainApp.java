/*
 * Sets up the application per process and holds app-wide ad and lifecycle state. onCreate finds
 * the process name. In the :core process it only installs the netty logger. Every other process
 * loads the stored ad config, registers for events and activity callbacks, applies remote-config
 * defaults from XML, starts a fetch, migrates old auto-start flags and reschedules auto-start.
 * Both paths end by posting a crash-handler installer after 500 ms, while server-state events
 * re-evaluate whether an AdManager should exist, and low memory in the :core process closes idle
 * proxy channels.
 */
package cn.lanvinia.proxyevery;

import adconfig.AdLayoutMode;

import state.ParsedAddress;

import app.callbacks.ActivityLifecycleTracker;
import app.callbacks.AppInitRunnable;
import app.callbacks.CrashHandlerInstaller;
import app.callbacks.NetworkMonitor;
import app.callbacks.ProxyUtils;
import app.callbacks.RestartCrashHandler;

import ads.AdManager;
import ads.NativeAdLoader;
import ads.StartupQueue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import autostart.AutoStartScheduler;

import app.proxy.ChannelKeys;
import app.proxy.ChannelSession;
import app.proxy.ProxyStateStore;

import prefs.PreferenceHelper;

import config.ConfigUpdateListener;

import events.BusEvent;

import logging.LoggerFactoryAdapter;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.netty.channel.Channel;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MainApp extends Application {
    /**
     * Non-null only while updateForegroundChecker last saw interstitial mode 1; that method
     * creates and tears it down.
     */
    public static AdManager foregroundChecker;
    /**
     * Main-looper handler shared with activities for delayed work.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static MainApp instance;

    public int adState = 0;
    /**
     * Starts far in the past so the first refreshAdTimestamp call passes the one-hour check.
     */
    public long lastAdRefreshTime = -100000000000000L;

    public boolean showAdOnStart = true;
    public boolean showAdOnResume = true;

    public Activity previousActivity;

    public Activity currentActivity;

    public ParsedAddress lifecycleState;

    // True outside the :core process.
    public boolean isMainProcess = true;

    /**
     * isBackgroundTimeout measures from this value; onCreate sets it to startup time in processes
     * other than :core.
     */
    public long backgroundEnteredTime;

    public boolean adEnabled = true;
    public boolean adShowAllowed = true;
    public final ActivityLifecycleTracker lifecycleCallbacks = new ActivityLifecycleTracker(0, this);
    public final NetworkMonitor coreCrashHandler = new NetworkMonitor();

    public final RestartCrashHandler mainCrashHandler = new RestartCrashHandler(this);



    public static void  refreshAdTimestamp(MainApp app) {
        // Refreshes at most once per hour: with the last success at t=1,000,000 ms, calls before
        // t=4,600,000 ms do nothing. The time is updated only when loadNativeAds returns true, so
        // a failed load is retried on the next call.
        if (ProxyUtils.currentTimeMillis() - app.lastAdRefreshTime >= 3600000L && NativeAdLoader.INSTANCE.loadNativeAds()) {
            app.lastAdRefreshTime = ProxyUtils.currentTimeMillis();
        }
    }



    public final void updateForegroundChecker() {
        int mode = AdLayoutMode.getInterstitialMode();
        // Three cases: mode 1 with no manager creates one; any other mode with a manager cancels
        // its refresh timer and drops it; otherwise nothing changes, so repeated calls keep at
        // most one manager.
        if (mode == 1 && foregroundChecker == null) {
            foregroundChecker = new AdManager(this);
        } else {
            AdManager manager = foregroundChecker;
            if (manager != null && mode != 1) {
                Timer timer = manager.refreshTimer;
                if (timer != null) {
                    timer.cancel();
                    manager.refreshTimer = null;
                }
                foregroundChecker = null;
            }
        }
    }


    public final boolean isBackgroundTimeout() {
        long toHowMuchLong = ProxyUtils.currentTimeMillis() - backgroundEnteredTime;
        // The limit is 600 s when no config is loaded. With a config, background_out_time_second
        // is used, and a missing or non-positive value (optInt gives 0 when absent) falls back to
        // 60 s. Example: a value of 120 makes this true after 120000 ms in the background.
        int limitSeconds = 600;
        if (AdLayoutMode.config != null) {
            limitSeconds = AdLayoutMode.config.optInt("background_out_time_second");
            if (limitSeconds <= 0) limitSeconds = 60;
        }
        return toHowMuchLong >= limitSeconds * 1000;
    }

    public final boolean shouldShowAd() {
        ParsedAddress state = lifecycleState;
        // All must hold: a lifecycle state of kind 1, no AdManager, either the resume flag or a
        // background timeout, and interstitial mode 3.
        if (state != null && state.kind == 1 && foregroundChecker == null && (this.showAdOnResume || isBackgroundTimeout()) && AdLayoutMode.getInterstitialMode() == 3) {
            return true;
        }
        return false;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        MainApp.instance = this;

        String processName = null;
        // Application.getProcessName exists from API 28; older releases read the name reflectively
        // from ActivityThread. If that fails the name stays null, which takes the non-core branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            try {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Method method = activityThread.getDeclaredMethod("currentProcessName", (Class<?>[]) new Class[0]);
                processName = (String) method.invoke(null, new Object[0]);
            } catch (Exception ignore) {
            }
        }
        if ((getPackageName() + ":core").equals(processName)) {

            // In the :core process only the netty logger is set up.
            this.isMainProcess = false;
            InternalLoggerFactory.setDefaultFactory(new LoggerFactoryAdapter());
        } else {
            this.isMainProcess = true;
            this.backgroundEnteredTime = ProxyUtils.currentTimeMillis();
            EventBus.getDefault().register(MainApp.this);
            registerActivityLifecycleCallbacks(lifecycleCallbacks);
            // The ad config is stored as JSON with "{}" as default; a parse failure leaves
            // AdLayoutMode.config and parameter unchanged.
            String configJson = PreferenceHelper.getString(this, "key_ad_show_param", "{}");
            try {
                AdLayoutMode.config = new JSONObject(configJson);
                AdLayoutMode.parameter = AdLayoutMode.config.optJSONObject("parameter");
            } catch (Exception e) {
                e.printStackTrace();
            }
            AdLayoutMode.remoteConfig = FirebaseRemoteConfig.getInstance();

            // Remote config: XML defaults, then fetch and activate.
            FirebaseRemoteConfig defaultsConfig = AdLayoutMode.remoteConfig;
            Context context = this;
            Map defaults = new HashMap();
            try {
                Resources resources = context.getResources();
                if (resources == null) {
                    Log.e("FirebaseRemoteConfig", "Could not find the resources of the current context while trying to set defaults from an XML.");
                } else {
                    XmlPullParser parser = resources.getXml(R.xml.my_defaults);
                    String str = null;
                    String keyStr = null;
                    String valueStr = null;
                    // Walks parser events until END_DOCUMENT (1): START_TAG (2) records the tag
                    // name, TEXT (4) inside a key or value tag stores the text, and END_TAG (3)
                    // clears the name and, for entry, commits the pair.
                    for (int type = parser.getEventType(); type != 1; type = parser.next()) {
                        if (type == 2) {
                            str = parser.getName();
                        } else if (type != 3) {
                            if (type == 4 && str != null) {
                                char c = 65535;
                                // The hash check only pre-filters; equals decides, leaving c at
                                // 65535 for any other tag, which is logged as unexpected.
                                int hashCode = str.hashCode();
                                if (hashCode != 106079) {
                                    if (hashCode == 111972721 && str.equals("value")) {
                                        c = 1;
                                    }
                                } else if (str.equals("key")) {
                                    c = 0;
                                }
                                if (c != 0) {
                                    if (c != 1) {
                                        Log.w("FirebaseRemoteConfig", "Encountered an unexpected tag while parsing the defaults XML.");
                                    } else {

                                        valueStr = parser.getText();
                                    }
                                } else {
                                    keyStr = parser.getText();
                                }
                            }
                        } else {
                            if (parser.getName().equals("entry")) {
                                // An entry missing either part is skipped with a warning, and both
                                // parts are reset so they never carry over into the next entry.
                                if (keyStr == null || valueStr == null) {
                                    Log.w("FirebaseRemoteConfig", "An entry in the defaults XML has an invalid key and/or value tag.");
                                } else {
                                    defaults.put(keyStr, valueStr);
                                }

                                keyStr = null;

                                valueStr = null;
                            }

                            str = null;
                        }
                    }
                }
            } catch (XmlPullParserException e2) {
                Log.e("FirebaseRemoteConfig", "Encountered an error while parsing the defaults XML file.", e2);
            } catch (IOException e3) {
                Log.e("FirebaseRemoteConfig", "Encountered an error while parsing the defaults XML file.", e3);
            }
            // The defaults, partial if parsing stopped on an error, are set before the fetch
            // starts; ConfigUpdateListener receives the fetch result.
            defaultsConfig.setDefaultsAsync(defaults);

            FirebaseRemoteConfig fetchConfig = AdLayoutMode.remoteConfig;
            ConfigUpdateListener configUpdateListener = new ConfigUpdateListener(this);
            fetchConfig.fetchAndActivate(configUpdateListener);

            // Ad startup work is queued only when some ad feature is on: native ads, a banner
            // placement from 1 to 3, or an interstitial mode from 1 to 3.
            if (AdLayoutMode.isNativeEnabled() || AdLayoutMode.getPlacement() == 1 || AdLayoutMode.getPlacement() == 2 || AdLayoutMode.getPlacement() == 3 || AdLayoutMode.getInterstitialMode() == 1 || AdLayoutMode.getInterstitialMode() == 2 || AdLayoutMode.getInterstitialMode() == 3) {
                StartupQueue.runWhenReady(this, new AppInitRunnable(0));
            }

            boolean http_auto = PreferenceHelper.getBoolean(this, "key_http_auto_setting", false);
            boolean socks5_auto = PreferenceHelper.getBoolean(this, "key_socks5_auto_setting", false);
            boolean shadow_auto = PreferenceHelper.getBoolean(this, "key_shadow_auto_setting", false);
            // One-time migration: any old per-protocol auto-start flag turns on the single
            // auto-start setting, and all three are cleared so this does not repeat.
            if (http_auto || socks5_auto || shadow_auto) {
                PreferenceHelper.putBoolean(this, "key_auto_start_setting", true);
                PreferenceHelper.putBoolean(this, "key_http_auto_setting", false);
                PreferenceHelper.putBoolean(this, "key_socks5_auto_setting", false);
                PreferenceHelper.putBoolean(this, "key_shadow_auto_setting", false);
            }
            // Creates the AdManager now if the stored config already selects interstitial mode 1.
            updateForegroundChecker();
            AutoStartScheduler.INSTANCE.reschedule(this);
        }


        // isMainProcess is false inside the :core process, which gets installer index 0. Other
        // processes get index 1, both after 500 ms.
        if (!isMainProcess) {
            mainHandler.postDelayed(new CrashHandlerInstaller(this, 0), 500);
        } else {
            mainHandler.postDelayed(new CrashHandlerInstaller(this, 1), 500);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventServerStateChanged(BusEvent event) {
        if (event == null) return;
        // Re-runs the create-or-remove decision for the AdManager on each non-null server-state
        // event.
        updateForegroundChecker();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        // Only the :core process trims channels here.
        if (!isMainProcess) {
            ProxyStateStore store = ProxyStateStore.getInstance();
            try {
                // The ConcurrentHashMap iterator allows removal during traversal and does not
                // throw on concurrent changes.
                Iterator iterator = ((ConcurrentHashMap) store.channels).entrySet().iterator();

                while (iterator.hasNext()) {
                    Channel ch = (Channel) ((Map.Entry) iterator.next()).getKey();
                    if (ch != null) {
                        ChannelSession session = (ChannelSession) ch.attr(ChannelKeys.SESSION).get();
                        Boolean inUse = (Boolean) ch.attr(ChannelKeys.ACTIVE).get();
                        // A channel is closed only if it has a session, is not marked active, and
                        // has been idle at least 30 s. For example, last activity 45 s ago with
                        // ACTIVE unset closes it, while 10 s ago keeps it; channels without a
                        // session are kept.
                        if (session != null && (inUse == null || !inUse)) {
                            if (System.currentTimeMillis() - session.lastActiveTime < 30000) {
                                continue;
                            }
                            ch.close();
                            iterator.remove();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a request; the runtime may ignore it.
            System.gc();
        }
    }
}
