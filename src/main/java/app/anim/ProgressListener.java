package app.anim;

import android.animation.ValueAnimator;

import app.dialog.AdDialog;

import cn.lanvinia.proxyevery.R;

/**
 * Kind 1 (the only one): shows AdDialog's wait progress, 0 to 99, on its OK button.
 */
public final class ProgressListener implements ValueAnimator.AnimatorUpdateListener {
    public final AdDialog dialog;

    public ProgressListener(int kind, AdDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        if (dialog.isAdded()) {
            dialog.okButton.setText(dialog.getString(R.string.wait_seconds, animation.getAnimatedValue() + "%"));
        }
    }
}
