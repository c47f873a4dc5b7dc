/*
 * Stand-in for Google Mobile Ads, which no registry here serves. Members keep the names the app
 * calls them by. Initialisation completes at once, on the calling thread.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    /** Initialises the SDK and reports completion to listener. */
    public static void initialize(Context context, InitListener listener) {
        listener.onInitComplete();
    }
}
