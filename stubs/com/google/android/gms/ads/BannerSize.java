/*
 * Stand-in for Google Mobile Ads (see MobileAds): a banner's size in dp.
 */
package com.google.android.gms.ads;

public final class BannerSize {
    public static final BannerSize DEFAULT = new BannerSize(320, 50);
    public static final BannerSize INVALID = new BannerSize(0, 0);

    public final int height;
    public boolean adaptive;

    public BannerSize(int width, int height) {
        this.height = height;
    }
}
