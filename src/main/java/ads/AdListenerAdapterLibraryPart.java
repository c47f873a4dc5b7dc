// Library members that R8 merged into AdListenerAdapter (Google Mobile Ads mediation: the
// interstitial listener of AbstractAdViewAdapter, kind 1): reached by nothing, kept out of the build.
package ads;

import adclient.AdLog;

import adsdk.ScreenContentCallback;

import android.os.RemoteException;

import checks.ThreadChecks;

import com.google.ads.mediation.AbstractAdViewAdapter;
import com.google.android.gms.internal.ads.Ut;
import com.google.android.gms.internal.ads.gd;

import mediation.InterstitialEvents;

public final class AdListenerAdapterLibraryPart extends ScreenContentCallback {

	public final int kind;
	public final Object target;

	public final void onShown() {
		switch (kind) {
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

	public final void onDismissed() {
		switch (kind) {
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

	public AdListenerAdapterLibraryPart(AbstractAdViewAdapter ignored, InterstitialEvents adsAdapter) {
		kind = 1;
		target = adsAdapter;
	}
}
