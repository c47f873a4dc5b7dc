package app.anim;

import android.animation.ValueAnimator;

import ads.ActivityTracker;

import app.dialog.AdDialog;

import cn.lanvinia.proxyevery.R;

import state.ParsedAddress;

/**
 * Kind 1 (the only one): shows AdDialog's wait progress, 0 to 99, on its OK button, and enables OK
 * once the reward ad is in.
 */
public final class ProgressListener implements ValueAnimator.AnimatorUpdateListener {
    public final AdDialog dialog;

    public ProgressListener(int kind, AdDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        if (dialog.isAdded()) {
            ParsedAddress ad = ActivityTracker.INSTANCE.state;
            if (ad != null && ad.kind == 1) {
                animation.cancel();
                dialog.okButton.setEnabled(true);
                dialog.okButton.setText(dialog.getString(R.string.ok));
            } else {
                dialog.okButton.setText(dialog.getString(R.string.wait_seconds, animation.getAnimatedValue() + "%"));
            }
        }
    }
}
