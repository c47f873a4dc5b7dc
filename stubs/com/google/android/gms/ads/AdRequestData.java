/*
 * Stand-in for Google Mobile Ads (see MobileAds): an ad request, which carries nothing here.
 */
package com.google.android.gms.ads;

public final class AdRequestData {
    public AdRequestData(RequestBuilder builder) {
    }
}
