package ads;

import static app.proxy.ServerTestSupport.idle;

import adconfig.AdLayoutMode;

import cn.lanvinia.proxyevery.MainApp;

import config.ConfigUpdateListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import prefs.PreferenceHelper;

/**
 * Steps shared by the ad tests: ad settings stored as a user's would be, and the ad state that
 * outlives one test's app (statics) put back.
 */
public final class AdTestSupport {

    /** Stores the settings, then Remote Config's fetch completes as at each start. */
    public static MainApp settings(String json) {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        reset();
        ShadowLog.clear();
        PreferenceHelper.putString(app, "key_ad_show_param", json);
        AdLayoutMode.remoteConfig.fetchAndActivate(new ConfigUpdateListener(app));
        idle(0);
        return app;
    }

    /** The ad state a new process starts with. */
    public static void reset() {
        idle(0);
        AdLayoutMode.parameter = null;
        NativeAdLoader.INSTANCE.nativeAds.clear();
        NativeAdLoader.INSTANCE.adLoader = null;
        ActivityTracker.INSTANCE.state = null;
        ActivityTracker.INSTANCE.pendingAction = null;
        ActivityTracker.INSTANCE.currentActivity = null;
        AdManager.adShowing = false;
        if (MainApp.foregroundChecker != null) {
            MainApp.foregroundChecker.refreshTimer.cancel();
            MainApp.foregroundChecker = null;
        }
    }

    /** Runs the main looper until the ads SDK has started (on its own thread) and the queue ran. */
    public static void waitForAds() throws InterruptedException {
        for (int i = 0; i < 500 && !StartupQueue.initialized; i++) {
            Thread.sleep(10);
            idle(0);
        }
        idle(0);
    }

    public static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
