/*
 * Handles RatingDialog's buttons by action: 0 just dismisses, and any other value acts on
 * dialog.rating. At 4.5 or above it opens the store rating page. Below that, it drafts a feedback
 * email to the configured developer address or a fixed fallback, and opens the store page instead
 * when sendEmail returns false. Each submit path logs an analytics event and dismisses.
 */
package app.dialog;

import util.AppHelper;

import adconfig.AdLayoutMode;

import android.text.TextUtils;
import android.view.View;

import cn.lanvinia.proxyevery.R;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

public final class RatingClickListener implements View.OnClickListener{

    public final int action;
    public final RatingDialog dialog;

    public RatingClickListener(RatingDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        switch (action) {
            case 0:
                dialog.dismiss();
                break;
            default:
                if (dialog.rating >= 4.5f) {
                    AppHelper.openStoreRating(this.dialog.getContext());
                    FirebaseAnalytics.getInstance(this.dialog.getContext())
                            .logEvent("event_rating_click_5",null);
                } else {
                    JSONObject config = AdLayoutMode.config;
                    String email = config == null ? null : config.optString("dev_email");

                    if (TextUtils.isEmpty(email))
                        email = "developer@mail.example";

                    // The feedback string gets the rating as text, so a 3-star rating fills in
                    // "3.0".
                    if (!AppHelper.sendEmail(dialog.getContext(), email, dialog.getResources().getString(R.string.feedback, new Object[]{String.valueOf(dialog.rating)}))) {

                        AppHelper.openStoreRating(this.dialog.getContext());
                    }
                    FirebaseAnalytics.getInstance(this.dialog.getContext())
                            .logEvent("event_rating_click_below_5",null);
                }

                dialog.dismiss();
                break;
        }
    }
}
