package ads;

import adclient.AdLog;

import adsdk.ScreenContentCallback;

import android.os.RemoteException;

import checks.ThreadChecks;

import com.google.ads.mediation.AbstractAdViewAdapter;
import com.google.android.gms.internal.ads.Ut;
import com.google.android.gms.internal.ads.gd;

import mediation.InterstitialEvents;

/**
 * kind picks the behaviour: 0 from the AdManager constructor, 1 from the mediation constructor.
 * target has the matching type.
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
			default: {
				Ut ut = (Ut) ((InterstitialEvents) target);
				// Mediation events are relayed only on the main thread. A failed remote call is
				// logged, not rethrown.
				ThreadChecks.requireMainThread("#008 Must be called on the main UI thread.");
				AdLog.debug("Adapter called onAdOpened.");
				try {
					((gd) ut.f).k();
				} catch (RemoteException e) {
					AdLog.warn("#007 Could not call remote method.", e);
				}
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
			default: {
				Ut ut = (Ut) ((InterstitialEvents) target);
				ThreadChecks.requireMainThread("#008 Must be called on the main UI thread.");
				AdLog.debug("Adapter called onAdClosed.");
				try {
					((gd) ut.f).c();
				} catch (RemoteException e) {
					AdLog.warn("#007 Could not call remote method.", e);
				}
			}
		}
	}

	public AdListenerAdapter(AbstractAdViewAdapter ignored, InterstitialEvents adsAdapter) {
		kind = 1;
		target = adsAdapter;
	}
}
