package ads;

import app.dialog.AdDialog;

import cn.lanvinia.proxyevery.MainActivity;

import com.google.android.gms.ads.FullScreenAd;

import results.ResultSink;

import state.ParsedAddress;

import tasks.IndexedRunnable;

/**
 * The reward ad: the resumed MainActivity, the reward ad slot, and the action that waits for the
 * ad, which MainActivity runs on resume once the ad is in.
 */
public final class ActivityTracker implements ResultSink {
	public static final ActivityTracker INSTANCE = new ActivityTracker();

	public MainActivity currentActivity;
	public ParsedAddress state;
	public IndexedRunnable pendingAction;

	/**
	 * The reward button: loads a reward ad unless one is loading or in, and opens AdDialog.
	 */
	public final void perform() {
		if (state == null) {
			state = ParsedAddress.load(this);
		}
		if (currentActivity != null) {
			new AdDialog().show(currentActivity.getSupportFragmentManager(), "AdDialog");
		}
	}

	/**
	 * AdDialog's OK: the reward ad that is in shows over the resumed MainActivity, and the slot is
	 * emptied, so the next tap loads another.
	 */
	public final void show() {
		ParsedAddress slot = state;
		if (slot != null && slot.kind == 1 && currentActivity != null) {
			state = null;
			((FullScreenAd) slot.ad).show(currentActivity, new AdListenerAdapter(this));
		}
	}

	/**
	 * A slot whose load failed for good is dropped, so the next tap loads again.
	 */
	@Override
	public final void accept(Object slot) {
		if (state == slot) {
			state = null;
		}
	}
}
