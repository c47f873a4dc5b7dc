/*
 * Stand-in for Google Mobile Ads (see MobileAds): hears how a full-screen or native ad load ended.
 */
package com.google.android.gms.ads;

public abstract class LoadCallback {
    public void onLoaded(Object ad) {
    }

    public void onLoadFailed(LoadError error) {
    }
}
