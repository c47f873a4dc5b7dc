package ads;

import adload.LoadCallback;

import adsdk.LoadError;

import android.content.Context;

import compat.ParsedAddress;

import fullscreen.FullScreenAd;

/**
 * Native ad retry load callback class
 */
public final class NativeAdRetryLoader extends LoadCallback {

	/**
	 * Target of this retry load listener
	 */
	public final ParsedAddress owner;

	/**
	 * Context of the load operation
	 */
	public final Context context;

	/**
	 * Number of load retries so far
	 */
	public int retryCount;

	public NativeAdRetryLoader(ParsedAddress owner, Context context) {
		this.owner = owner;
		this.context = context;
		retryCount = 0;
	}

	@Override
	public final void onLoadFailed(LoadError error) {
		// After three retries the owner is completed with null, so it still gets a result.
		if (this.retryCount > 2) {
			owner.complete(null);
			return;
		}
		// Retries load operation
		this.retryCount++;
		// Each retry builds a fresh request and reuses this listener, keeping retryCount.
		adsdk.RequestBuilder builder = new adsdk.RequestBuilder(0);
		adsdk.AdRequestData request = new adsdk.AdRequestData(builder);
		FullScreenAd.load(
				context,
				"ca-app-pub-0000000000000000/0000000000",
				request,
				this);
	}

	@Override
	public final void onLoaded(Object o) {
		FullScreenAd ad = (FullScreenAd) o;
		owner.complete(ad);
	}
}
