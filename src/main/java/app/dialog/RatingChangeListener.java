/*
 * Copies each rating bar change into RatingDialog.rating and relabels the submit button:
 * rate_on_store at 4.5 or above, submit below, matching RatingClickListener's threshold.
 */
package app.dialog;

import android.widget.RatingBar;

import cn.lanvinia.proxyevery.R;

public final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {

    public final RatingDialog dialog;

    public RatingChangeListener(RatingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onRatingChanged(final RatingBar ratingBar, final float rating, final boolean fromUser) {
        this.dialog.rating = rating;
        if (rating >= 4.5f) {
            this.dialog.submitButton.setText(R.string.rate_on_store);
        } else {
            this.dialog.submitButton.setText(R.string.submit);
        }
    }
}
