/*
 * Stand-in for Google Mobile Ads (see MobileAds): hears a full-screen ad being shown and dismissed.
 */
package com.google.android.gms.ads;

public abstract class ScreenContentCallback {
    public void onShown() {
    }

    public void onDismissed() {
    }
}
