package app.callbacks;

import adconfig.AdLayoutMode;

import ads.AdListenerAdapter;
import ads.AdManager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import cn.lanvinia.proxyevery.MainApp;
import cn.lanvinia.proxyevery.StartActivity;

import results.ResultSink;

import state.ParsedAddress;

/**
 * Kind 0 (the only one): follows the app's activities for the full-screen ads. When the app comes
 * back to the foreground it shows AdManager's ad (mode 1), or opens the splash screen again
 * ("HotFlag") for its native ad (mode 2, after background_out_time_second) or its app-open ad
 * (mode 3).
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, ResultSink {
    public final MainApp app;
    public int startedCount;

    public ActivityLifecycleTracker(int kind, MainApp app) {
        this.app = app;
    }

    /**
     * Interstitial mode 3 keeps an app-open ad loaded in app.lifecycleState.
     */
    public final void loadOpenAd() {
        if (AdLayoutMode.getInterstitialMode() == 3 && app.lifecycleState == null) {
            app.lifecycleState = ParsedAddress.load(this);
        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        loadOpenAd();
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        if (startedCount++ > 0) {
            return;
        }
        AdManager manager = MainApp.foregroundChecker;
        if (manager != null) {
            if (manager.isAdFresh() && !AdManager.adShowing) {
                manager.interstitialAd.show(activity, new AdListenerAdapter(manager));
            } else {
                manager.loadInterstitial();
            }
        } else if (!(activity instanceof StartActivity)
                && (AdLayoutMode.getInterstitialMode() == 2 && app.isBackgroundTimeout() || app.shouldShowAd())) {
            activity.startActivity(new Intent(activity, StartActivity.class).putExtra("HotFlag", true));
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        app.previousActivity = activity;
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        if (--startedCount == 0) {
            app.backgroundEnteredTime = ProxyUtils.currentTimeMillis();
            loadOpenAd();
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    /**
     * An app-open ad that failed to load for good is dropped, so the next activity loads again.
     */
    @Override
    public final void accept(Object slot) {
        if (app.lifecycleState == slot) {
            app.lifecycleState = null;
        }
    }
}
