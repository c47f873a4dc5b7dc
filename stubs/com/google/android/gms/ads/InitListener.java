/*
 * Stand-in for Google Mobile Ads (see MobileAds): told when initialisation completes.
 */
package com.google.android.gms.ads;

public interface InitListener {
    void onInitComplete();
}
