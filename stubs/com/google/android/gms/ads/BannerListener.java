/*
 * Stand-in for Google Mobile Ads (see MobileAds): hears that a banner loaded (d()).
 */
package com.google.android.gms.ads;

public abstract class BannerListener {
    public void d() {
    }
}
