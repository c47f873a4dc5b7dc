/*
 * Stand-in for Google Mobile Ads (see MobileAds): why an ad failed to load. Loads do not fail here.
 */
package com.google.android.gms.ads;

public final class LoadError {
}
