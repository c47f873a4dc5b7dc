/*
 * Ignores the end of ads SDK initialisation; AdManager passes it to MobileAds.initialize.
 */
package ads;

import com.google.android.gms.ads.InitListener;

public final class NoOpInitListener implements InitListener {

	@Override
	public final void onInitComplete() {
		// NOP
	}
}
