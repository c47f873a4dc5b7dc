/*
 * Runnable that does one job per action code, and only action 0 does anything. Action 0 builds a
 * banner view for the MainActivity in target, using the ad unit id in arg1 and the listener in
 * arg2. It sizes the banner from the screen width in dp, adds it to the ViewGroup in arg3, makes
 * it visible and starts a load. Nothing happens if the activity is already destroyed or finishing.
 */
package ads;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import cn.lanvinia.proxyevery.MainActivity;

import com.google.android.gms.ads.AdRequestData;
import com.google.android.gms.ads.BannerListener;
import com.google.android.gms.ads.BannerSize;
import com.google.android.gms.ads.BannerView;
import com.google.android.gms.ads.RequestBuilder;

/**
 * Dispatches on action: 0 adds a banner to an activity. The types of target and arg1 to arg3
 * depend on action.
 */
public final class AdsTask implements Runnable {
	public final int action;
	public final Object target;
	public final Object arg1;
	public final Object arg2;
	public final Object arg3;

	public AdsTask(Object target, Object arg1, Object arg2, Object arg3, int action) {
		this.action = action;
		this.target = target;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
	}

	@Override
	public final void run() {
		switch (action) {
			case 0: {
				// Create a new ad view.
				MainActivity mainActivity = (MainActivity) target;
				// Starts as the activity; below it is replaced by the application context when one
				// exists, and only that context is used to read resources.
				Context context = mainActivity;
					// Check to see if the Activity has been destroyed.
					if (!mainActivity.isDestroyed() && !mainActivity.isFinishing()) {
						final BannerView mAdView = new BannerView(context);
						mAdView.setAdUnitId((String) arg1);

						Display display = mainActivity.getWindowManager().getDefaultDisplay();
						DisplayMetrics outMetrics = new DisplayMetrics();
						display.getMetrics(outMetrics);
						float widthPixels = outMetrics.widthPixels;
						float density = outMetrics.density;
						// Screen width in dp, for example 1080 px at density 2.625 gives 411.
						int adWidth = (int) (widthPixels / density);
						BannerSize size = BannerSize.DEFAULT;
						Context applicationContext;
						applicationContext = context.getApplicationContext();
						if (applicationContext != null) {
							context = applicationContext;
						}
						Resources resources = context.getResources();
						// -1 marks that the screen height could not be read, which turns the size
						// into BannerSize.INVALID below.
						int screenHeightDp = -1;
						if (resources != null) {
							DisplayMetrics displayMetrics = resources.getDisplayMetrics();
							if (displayMetrics != null && resources.getConfiguration() != null) {
								screenHeightDp = Math.round((displayMetrics.heightPixels / displayMetrics.density));
							}
						}
						if (screenHeightDp == -1) {
							size = BannerSize.INVALID;
						} else {
							// Upper bound for the height: 15% of the screen height, capped at 90
							// dp. A 891 dp screen gives min(90, 134) = 90.
							int min = Math.min(90, Math.round(screenHeightDp * 0.15f));
							// Height by width tier: above 655 scales 728x90, 633 to 655 is 81, 527
							// to 632 scales 468x60, 433 to 526 is 68, otherwise scales 320x50. For
							// 411, round(411 / 320 * 50) = 64.
							int scaledHeight = adWidth > 655
									? Math.round(adWidth / 728.0f * 90.0f)
									: adWidth > 632
									? 81
									: adWidth > 526
									? Math.round(adWidth / 468.0f * 60.0f)
									: adWidth > 432 ? 68 : Math.round(adWidth / 320.0f * 50.0f);
							// Clamps the height between 50 and the bound, so 64 stays 64 and the
							// size is 411x64.
							size = new BannerSize(adWidth, Math.max(Math.min(scaledHeight, min), 50));
						}

						size.adaptive = true;
						mAdView.setAdSize(size);

						mAdView.setAdListener((BannerListener) arg2);
						// Add the AdView to the view hierarchy.
						((ViewGroup) arg3).addView(mAdView);

						// Show the AdView.
						mAdView.setVisibility(View.VISIBLE);

						// Start loading the ad.
						RequestBuilder builder = new RequestBuilder(0);
						AdRequestData request = new AdRequestData(builder);
						// A failing load is printed and swallowed, so the banner stays in the
						// layout without an ad.
						try {
							mAdView.load(request);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					break;
			}

		}
	}
}
