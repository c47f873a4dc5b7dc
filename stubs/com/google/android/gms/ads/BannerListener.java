/*
 * Stand-in for Google Mobile Ads (see MobileAds): hears how a banner load ended; d() when it
 * loaded, b() when it failed.
 */
package com.google.android.gms.ads;

public abstract class BannerListener {
    public void d() {
    }

    public void b(LoadError error) {
    }
}
