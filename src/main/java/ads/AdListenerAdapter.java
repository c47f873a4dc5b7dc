package ads;

import cn.lanvinia.proxyevery.StartActivity;

import com.google.android.gms.ads.ScreenContentCallback;

/**
 * kind picks the behaviour: 0 from the AdManager constructor, 1 from the ActivityTracker one (the
 * reward ad), 2 from the StartActivity one (the app-open ad of the splash screen). target has the
 * matching type.
 */
public final class AdListenerAdapter extends ScreenContentCallback {

	public final int kind;
	public final Object target;

	public AdListenerAdapter(AdManager holder) {
		kind = 0;
		target = holder;
	}

	@Override
	public final void onShown() {
		switch (kind) {
			case  0: {
				// adShowing is static, so it is shared by every manager.
				AdManager.adShowing = true;
				break;
			}
		}
	}

	@Override
	public final void onDismissed() {
		switch (kind) {
			case 0: {
				AdManager holder = (AdManager) this.target;
				// Dismissal drops the shown ad and immediately requests the next one.
				holder.interstitialAd = null;
				AdManager.adShowing = false;
				holder.loadInterstitial();
				break;
			}
			case 1: {
				new DelayedTask(0).run();
				break;
			}
			default: {
				((StartActivity) target).proceedToMain();
			}
		}
	}

	public AdListenerAdapter(ActivityTracker tracker) {
		kind = 1;
		target = tracker;
	}

	public AdListenerAdapter(StartActivity activity) {
		kind = 2;
		target = activity;
	}
}
