/*
 * Stand-in for Google Mobile Ads (see MobileAds): a native ad. It has no media content.
 */
package com.google.android.gms.ads.nativead;

public final class NativeAd {

    /** The ad's media content (getMediaContent); none here. */
    public MediaContent f() {
        return null;
    }

    /** A native ad's media content; a() tells whether it holds a video. */
    public interface MediaContent {
        boolean a();
    }
}
