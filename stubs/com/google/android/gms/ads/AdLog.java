/*
 * Stand-in for Google Mobile Ads (see MobileAds): its log.
 */
package com.google.android.gms.ads;

import android.util.Log;

public final class AdLog {
    public static void error(String message, Throwable e) {
        Log.e("Ads", message, e);
    }
}
