package ads;

import adload.LoadCallback;

import adsdk.LoadError;

import app.callbacks.ProxyUtils;

import com.google.android.gms.internal.ads.w8;

public final class AppOpenLoadCallback extends LoadCallback {

	public final AdManager holder;

	public AppOpenLoadCallback(AdManager adManager) {
		this.holder = adManager;
	}

	@Override
	public final void onLoaded(Object o) {
		w8 ad = (w8) o;
		holder.interstitialAd = ad;
		// The load time is stored with the ad so isAdFresh expires it after four hours. Failures
		// leave any previous ad in place.
		holder.loadedAtMillis = ProxyUtils.now();
	}

	@Override
	public final void onLoadFailed(LoadError error) {
		// NOP
	}
}
