/*
 * Shows a non-cancelable rate-us dialog. A rating bar feeds RatingChangeListener, which stores the
 * value in rating, and the later and submit buttons hand their clicks to RatingClickListener with
 * actions 0 and 1. onStart() stretches the window to full width and centers it.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import cn.lanvinia.proxyevery.R;

public class RatingDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Starts at 5.0, so submitting without touching the bar takes the store path for 4.5 and
     * above.
     */
    public float rating = 5.0f;
    public Button laterButton;
    public Button submitButton;

    public RatingDialog() {
        Log.d("AD", "RatingDialog");
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        // Inflated without a parent, so onStart() sets the width and placement on the window.
        final View inflate = layoutInflater.inflate(R.layout.dialog_rate_us, null);

        // laterButton is the btnCancel view and submitButton the btnOk view, so the layout's
        // cancel button carries the later action.
        this.laterButton = inflate.findViewById(R.id.btnCancel);
        this.submitButton = inflate.findViewById(R.id.btnOk);

        final RatingBar ratingBar = inflate.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this));

        this.laterButton.setOnClickListener(new RatingClickListener(this,0));
        this.submitButton.setOnClickListener(new RatingClickListener(this,1));

        return inflate;
    }

    @Override
    public final void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCancelable(false);
            final Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.CENTER;
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(attributes);
        }
    }

    @Override
    public final void onClick(final View view) {
        // Only a btnOk view dismisses here; both buttons above report to RatingClickListener
        // instead of this method.
        if (view.getId() == R.id.btnOk) {
            this.dismiss();
        }
    }

}
