/*
 * Stand-in for Google Mobile Ads (see MobileAds): a full-screen ad (interstitial, app-open or
 * rewarded). A load reports loaded on the main thread; showing reports shown, then dismissed.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class FullScreenAd {

    public static void load(Context context, String adUnitId, AdRequestData request, final LoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLoaded(new FullScreenAd());
            }
        });
    }

    public void show(Activity activity, ScreenContentCallback callback) {
        Log.i("Ads", "full-screen ad shown over " + activity.getClass().getSimpleName());
        if (callback != null) {
            callback.onShown();
            callback.onDismissed();
        }
    }
}
