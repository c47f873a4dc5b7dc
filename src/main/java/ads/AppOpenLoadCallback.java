/*
 * Stores a loaded ad and the time it arrived into the AdManager that made this callback, where
 * isAdFresh rejects it after four hours. A failed load changes nothing, so the old ad stays.
 */
package ads;

import app.callbacks.ProxyUtils;

import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadCallback;
import com.google.android.gms.ads.LoadError;

public final class AppOpenLoadCallback extends LoadCallback {

	public final AdManager holder;

	public AppOpenLoadCallback(AdManager adManager) {
		this.holder = adManager;
	}

	@Override
	public final void onLoaded(Object o) {
		FullScreenAd ad = (FullScreenAd) o;
		holder.interstitialAd = ad;
		holder.loadedAtMillis = ProxyUtils.currentTimeMillis();
	}

	@Override
	public final void onLoadFailed(LoadError error) {
		// NOP
	}
}
