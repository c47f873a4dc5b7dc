/*
 * Stand-in for Google Mobile Ads (see MobileAds): the builder of an ad request, which carries
 * nothing here.
 */
package com.google.android.gms.ads;

public final class RequestBuilder {
    public RequestBuilder(int flags) {
    }
}
