/*
 * Stand-in for Google Mobile Ads (see MobileAds): hears that a banner loaded.
 */
package com.google.android.gms.ads;

public abstract class BannerListener {
    public void onAdLoaded() {
    }
}
