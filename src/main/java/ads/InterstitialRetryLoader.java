/*
 * Load callback that retries a failed ad load with the same request and keeps one retry count
 * across attempts. After it gives up, it passes owner.pending to the owner's sink and posts a
 * failed RewardAdLoadedEvent. A success completes the owner with the ad and posts a successful
 * event.
 */
package ads;

import android.util.Log;

import app.event.RewardAdLoadedEvent;

import cn.lanvinia.proxyevery.MainApp;

import com.google.android.gms.ads.AdRequestData;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadCallback;
import com.google.android.gms.ads.LoadError;

import org.greenrobot.eventbus.EventBus;

import results.ResultSink;

import state.ParsedAddress;

/**
 * Interstitial ad retry load callback class
 */
public final class InterstitialRetryLoader extends LoadCallback {

	/**
	 * Target of this retry load listener
	 */
	public final ParsedAddress owner;

	/**
	 * Ad request to try load
	 */
	public final AdRequestData adRequest;

	/**
	 * Number of load retries so far
	 */
	public int retryCount;

	public InterstitialRetryLoader(ParsedAddress owner, AdRequestData adRequest) {
		this.owner = owner;
		this.adRequest = adRequest;
		retryCount = 0;
	}

	@Override
	public final void onLoadFailed(LoadError error) {
		Log.d("ads--ads--", "try" + retryCount);
		// The count reaches 1, 2 and 3 on the first three failures; the fourth failure sees 3 > 2
		// and stops, so there are at most three reloads.
		if (this.retryCount > 2) {
			synchronized (owner) {
				((ResultSink) owner.sink).accept(owner.pending);
			}
			EventBus.getDefault().post(new RewardAdLoadedEvent(false));
			return;
		}
		// Retries load operation
		this.retryCount++;
		// Passes this same instance as the callback, so retryCount carries over between attempts.
		FullScreenAd.load(
				MainApp.instance,
				"ca-app-pub-0000000000000000/0000000000",
				this.adRequest,
				this);
	}

	@Override
	public final void onLoaded(Object o) {
		FullScreenAd ad = (FullScreenAd) o;
		owner.complete(ad);
		EventBus.getDefault().post(new RewardAdLoadedEvent(true));
	}
}
