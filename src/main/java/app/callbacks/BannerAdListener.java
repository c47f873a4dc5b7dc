package app.callbacks;

import android.view.View;

import cn.lanvinia.proxyevery.MainActivity;

import com.google.android.gms.internal.ads.Lo;

import adlayout.AdLayoutMode;

import java.util.Objects;

/**
 * Kinds 0 and 1 take a MainActivity and act only in d(); kind 2 takes a non-null Lo and acts only
 * in b().
 */
public final class BannerAdListener extends C1.d {
	public final int kind;
	public final Object target;

	public BannerAdListener(MainActivity activity, int kind) {
		super();
		this.kind = kind;
		this.target = activity;
	}

	public BannerAdListener(Lo target) {
		super();
		this.kind = 2;
		Objects.requireNonNull(target);
		this.target = target;
	}

	@Override
	public void b(C1.m_2 m) {
		switch (kind) {
			case 2: {
				String v = Lo.g4(m);
				((Lo)target).d4(v);
				break;
			}
			default: {
				break;
			}
		}
	}

	@Override
	public void d() {
		switch (kind) {
			case 0: {
				MainActivity activity = (MainActivity)target;
				if (activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				// Returns early when the fragment is absent or its v() is false, leaving the
				// container untouched.
				if (activity.mainFragment == null || activity.mainFragment.v() == false) {
					return;
				}

				// Mode 3 shows both containers. Kind 0 shows r0 for modes 1 and 3 and otherwise
				// empties and hides it.
				if (AdLayoutMode.getMode() == 1 || AdLayoutMode.getMode() == 3) {
					activity.mainFragment.r0.setVisibility(View.VISIBLE);
				} else {
					activity.mainFragment.r0.removeAllViews();
					activity.mainFragment.r0.setVisibility(View.GONE);
				}
				break;
			}
			case 1: {
				MainActivity activity = (MainActivity)target;
				if (activity.isFinishing() || activity.isDestroyed()) {
					return;
				}

				if (activity.mainFragment == null || activity.mainFragment.v() == false) {
					return;
				}

				if (AdLayoutMode.getMode() == 2 || AdLayoutMode.getMode() == 3) {
					activity.mainFragment.s0.setVisibility(View.VISIBLE);
				} else {
					activity.mainFragment.s0.removeAllViews();
					activity.mainFragment.s0.setVisibility(View.GONE);
				}
				break;
			}
			default: {
				break;
			}
		}
	}
}
