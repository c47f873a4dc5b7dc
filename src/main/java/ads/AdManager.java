package ads;

import app.callbacks.PostingTimerTask;
import app.callbacks.ProxyUtils;

import cn.lanvinia.proxyevery.MainApp;

import com.google.android.gms.ads.AdRequestData;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestBuilder;

import java.util.Timer;

/**
 * Holds the interstitial ad and its load state.
 */
public final class AdManager {

	/**
	 * The parent app
	 */
	public final MainApp app;

	/**
	 * The interstitial ad
	 */
	public FullScreenAd interstitialAd = null;

	/**
	 * The ad load timestamp, in order to stop ad display after a long idle
	 */
	public long loadedAtMillis = 0L;

	/**
	 * Timer that periodically runs the refresh task
	 */
	public Timer refreshTimer;

	/**
	 * Time when this manager was created
	 */
	public long createdAtMillis = 0L;

	/**
	 * Whether an ad is on display
	 */
	public static boolean adShowing = false;

	public boolean autoReload = true;

	/**
	 * Callback of the current load request
	 */
	public AppOpenLoadCallback loadCallback;

	public AdManager(MainApp app) {
		this.app = app;
		// Starts mobile ads initialisation with a listener that ignores completion.
		MobileAds.initialize(app, new NoOpInitListener());
		// Run the refresh task every 30 minutes
		refreshTimer = new Timer();
		// The first run is after 30 minutes (1,800,000 ms) and repeats every 30 minutes on the
		// Timer's own thread.
		refreshTimer.schedule(
				new PostingTimerTask(1, this),
				30L * 60L * 1000L,
				30L * 60L * 1000L);
		this.createdAtMillis = ProxyUtils.currentTimeMillis();
	}

	/**
	 * @return whether an interstitial ad is loaded and less than 4 hours old
	 */
	public final boolean isAdFresh() {
		// 14,400,000 ms is four hours.
		return interstitialAd != null
				&& ProxyUtils.currentTimeMillis() - loadedAtMillis < 14400000L;
	}

	/**
	 * Request a new interstitial ad. This may take a while and the new interstitial may come too
	 * late for the display
	 */
	public final void loadInterstitial() {
		// Issue the ads load request
		loadCallback = new AppOpenLoadCallback(this);
		RequestBuilder builder = new RequestBuilder(0);
		AdRequestData request = new AdRequestData(builder);
		FullScreenAd.load(
				this.app,
				"ca-app-pub-0000000000000000/0000000000",
				request,
				loadCallback);
	}
}
