/*
 * Handles both ContactDialog buttons, choosing the behavior by action: 0 opens a fixed invite URL,
 * and any other value starts an email to the configured developer address or a fixed fallback,
 * with a toast when sendEmail returns false. Each path then dismisses the dialog.
 */
package app.dialog;

import util.AppHelper;

import adconfig.AdLayoutMode;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.lanvinia.proxyevery.R;

import org.json.JSONObject;

public final class ContactClickListener implements View.OnClickListener {
    public final int action;
    public final ContactDialog dialog;

    public ContactClickListener(ContactDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        switch (action) {
            case 0:
                AppHelper.openUrl(dialog.getContext(), "https://t.me/joinchat/EXAMPLE_INVITE");
                this.dialog.dismiss();
                break;
            default:
                JSONObject config = AdLayoutMode.config;
                // optString returns an empty string for a missing key, so the isEmpty check below
                // covers a null config and an absent dev_email alike.
                String email = config == null ? null : config.optString("dev_email");

                if (TextUtils.isEmpty(email))
                    email = "developer@mail.example";

                if (!AppHelper.sendEmail(this.dialog.getContext(), email, this.dialog.getString(R.string.help_heading))) {
                    Toast.makeText(this.dialog.getContext(), R.string.no_email_app, Toast.LENGTH_LONG).show();
                }

                this.dialog.dismiss();
                break;
        }
    }
}
