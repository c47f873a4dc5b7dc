/*
 * Stand-in for Google Mobile Ads (see MobileAds): the native ad loader. The ads load on the main
 * thread, each reported to the callback.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.ads.nativead.NativeAd;

public final class NativeAdsLoader implements Runnable {
    /** The loader's service side: delegate.e() tells whether a load is under way. */
    public final NativeAdsLoader delegate = this;
    public final LoadCallback callback;
    public int count;

    public NativeAdsLoader(LoadCallback callback) {
        this.callback = callback;
    }

    public void loadAds(AdRequestData request, int count) {
        this.count = count;
        new Handler(Looper.getMainLooper()).post(this);
    }

    public boolean e() throws RemoteException {
        return count > 0;
    }

    @Override
    public void run() {
        for (; count > 0; count--) {
            callback.onLoaded(new NativeAd());
        }
    }
}
