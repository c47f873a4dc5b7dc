package app.callbacks;

import android.view.View;

import cn.lanvinia.proxyevery.MainActivity;

import com.google.android.gms.ads.BannerListener;

import adconfig.AdLayoutMode;

/**
 * Kinds 0 and 1 take a MainActivity and act only in onAdLoaded().
 */
public final class BannerAdListener extends BannerListener {
	public final int kind;
	public final Object target;

	public BannerAdListener(MainActivity activity, int kind) {
		super();
		this.kind = kind;
		this.target = activity;
	}

	@Override
	public void onAdLoaded() {
		switch (kind) {
			case 0: {
				MainActivity activity = (MainActivity)target;
				if (activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				// Returns early when the fragment is absent or is not added, leaving the
				// container untouched.
				if (activity.mainFragment == null || activity.mainFragment.isAdded() == false) {
					return;
				}

				// Placement 3 shows both containers. Kind 0 shows the top container for placements 1
				// and 3 and otherwise empties and hides it.
				if (AdLayoutMode.getPlacement() == 1 || AdLayoutMode.getPlacement() == 3) {
					activity.mainFragment.topAdContainer.setVisibility(View.VISIBLE);
				} else {
					activity.mainFragment.topAdContainer.removeAllViews();
					activity.mainFragment.topAdContainer.setVisibility(View.GONE);
				}
				break;
			}
			case 1: {
				MainActivity activity = (MainActivity)target;
				if (activity.isFinishing() || activity.isDestroyed()) {
					return;
				}

				if (activity.mainFragment == null || activity.mainFragment.isAdded() == false) {
					return;
				}

				if (AdLayoutMode.getPlacement() == 2 || AdLayoutMode.getPlacement() == 3) {
					activity.mainFragment.bottomAdContainer.setVisibility(View.VISIBLE);
				} else {
					activity.mainFragment.bottomAdContainer.removeAllViews();
					activity.mainFragment.bottomAdContainer.setVisibility(View.GONE);
				}
				break;
			}
			default: {
				break;
			}
		}
	}
}
