package compat;

import ads.NativeAdLoader;

import com.google.android.gms.ads.AdRequestData;
import com.google.android.gms.ads.LoadCallback;
import com.google.android.gms.ads.NativeAdsLoader;
import com.google.android.gms.ads.RequestBuilder;

import events.ServerStateChangedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Loads count native ads into the owner's list and posts
 * ServerStateChangedEvent as each ad comes in. Nothing happens while the owner is loading already.
 */
public final class LoaderTask extends LoadCallback implements Runnable {
    public final NativeAdLoader owner;
    public final int count;

    /**
     * kind 1 is the only kind.
     */
    public LoaderTask(NativeAdLoader owner, int count, int kind) {
        this.owner = owner;
        this.count = count;
    }

    @Override
    public final void run() {
        if (owner.isLoading()) {
            return;
        }
        owner.adLoader = new NativeAdsLoader(this);
        owner.adLoader.loadAds(new AdRequestData(new RequestBuilder(0)), count);
    }

    @Override
    public final void onLoaded(Object ad) {
        owner.nativeAds.add(ad);
        EventBus.getDefault().post(new ServerStateChangedEvent());
    }
}
