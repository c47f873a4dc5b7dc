package ads;

import adconfig.AdLayoutMode;

import android.os.RemoteException;

import compat.LoaderTask;

import cn.lanvinia.proxyevery.MainApp;

import com.google.android.gms.ads.AdLog;
import com.google.android.gms.ads.NativeAdsLoader;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holder of loader state of native ads.
 */
public final class NativeAdLoader {

	/**
	 * The instance
	 */
	public static final NativeAdLoader INSTANCE = new NativeAdLoader();

	/**
	 * Ad loader instance
	 */
	public NativeAdsLoader adLoader;

	/**
	 * List to store native ads
	 */
	public ArrayList nativeAds = new ArrayList();

	/**
	 * Request new native ads, if the ads configuration allows.
	 *
	 * @return true if the load task has been queued, false otherwise
	 */
	public final boolean loadNativeAds() {
		// Only load when the configuration allows it
		if (AdLayoutMode.getInterstitialMode() != 2 && !AdLayoutMode.isNativeEnabled()) {
			// Loading is allowed only when the interstitial mode is 2 or native ads are enabled.
			return false;
		}
		final JSONObject parameter = AdLayoutMode.parameter;
		int adCount;
		// A missing config or a non-positive native_ad_count falls back to 1.
		if (parameter == null || (adCount = parameter.optInt("native_ad_count")) <= 0) {
			adCount = 1;
		}

		// Issue the ads load request
		JSONObject requestParameter;
		int requestCount;
		// This repeats the same lookup, so requestCount ends up equal to adCount.
		if (adCount <= 1 || (requestParameter = AdLayoutMode.parameter) == null
				|| (requestCount = requestParameter.optInt("native_ad_count")) <= 0) {
			requestCount = 1;
		}
		try {
			// The task waits for mobile ads initialisation. true means queued or run, not loaded.
			StartupQueue.runWhenReady(MainApp.instance, new LoaderTask(this, requestCount, 1));
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * With several ads held, returns the first whose f().a() is true, otherwise the first. Returns
	 * null when the list is empty, and never removes the ad.
	 */
	public final NativeAd pollNativeAd() {
		NativeAd ad = null;

		if (this.nativeAds != null && this.nativeAds.size() > 0) {
			ad = (NativeAd) nativeAds.get(0);
			if (nativeAds.size() > 1) {
				for (int i = 0; i < nativeAds.size(); i++) {
					NativeAd nativeAd = (NativeAd) nativeAds.get(i);
					if (nativeAd != null) {
						if (nativeAd.f() != null) {
							if (nativeAd.f().a()) {
								ad = nativeAd;

								break;
							}
						}
					}
				}
			}
		}
		return ad;
	}

	public final boolean isLoading() {
		if (adLoader == null) {
			return false;
		} else {
			boolean isLoading;
			try {
				isLoading = adLoader.delegate.e();
			} catch (RemoteException e) {
				AdLog.error("Failed to check if ad is loading.", e);
				isLoading = false;
			}
			// Counts as loading while the loader reports so or any ad is held. A remote error
			// counts as not loading.
			return (isLoading || this.nativeAds.size() > 0);
		}
	}
}
