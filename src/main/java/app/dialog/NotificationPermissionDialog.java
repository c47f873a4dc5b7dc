package app.dialog;

import A.h_2;

import I.c_2;

import app.ui.AppBridge;

import android.app.Dialog;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.j_2;

import cn.lanvinia.proxyevery.MainActivity;
import cn.lanvinia.proxyevery.R;

import java.util.Arrays;
import java.util.HashSet;

import z.D_2;

import z.b_2;

/**
 * Asks the user to enable notifications. It cannot be cancelled, so it closes only through its
 * buttons.
 */
public class NotificationPermissionDialog extends j_2 implements View.OnClickListener{

    public Button enableButton;
    public Button cancelButton;

    public NotificationPermissionDialog(){
        Log.d("AD", "NotificationOpenDialog");
    }

    @Override
    public final View z(final LayoutInflater layoutInflater,final ViewGroup viewGroup) {
        final View view =
                layoutInflater.inflate(R.layout.item_permission_notification, null, false);

        this.enableButton = view.findViewById(R.id.btnOk);
        this.cancelButton = view.findViewById(R.id.btnCancel);

        this.enableButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        return view;

    }

    @Override
    public final void H() {
        super.H();
        final Dialog dialog = this.t0;
        if (dialog != null && dialog.getWindow() != null) {
            final Window window = dialog.getWindow();
            window.setLayout(-1, -2);
            final WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = 17;
            attributes.width = -1;
            window.setAttributes(attributes);
            dialog.setCancelable(false);
        }
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnOk: {
                // If v() is false or there is no activity, the click does nothing and the dialog
                // stays open.
                if (v() && this.l() != null) {
                    // The hosting activity must be a MainActivity, or this cast throws
                    // ClassCastException.
                    MainActivity activity = (MainActivity)this.l();

                    if (!new D_2(activity).a()) {
                        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that,
                        // the notification settings screen is opened instead.
                        if (Build.VERSION.SDK_INT >= 33) {
                            // A request is made only when h_2.a returns -1. Any other result goes
                            // straight to closing the dialog.
                            if (h_2.a(activity, "android.permission.POST_NOTIFICATIONS") == -1) {
                                // Request the permission, leaving out entries the platform does not know
                                String[] permissions = {"android.permission.POST_NOTIFICATIONS"};
                                HashSet<Integer> skipped = new HashSet<>();
                                int index = 0;
                                for (int i = 0; i < permissions.length; i++) {
                                    if (TextUtils.isEmpty(permissions[i])) {
                                        // A null or empty entry throws here, before any request is
                                        // made.
                                        throw new IllegalArgumentException("Permission request for permissions "
                                                + Arrays.toString(permissions) + " must not contain null or empty values");
                                    }
                                    // When c_2.a() is false, POST_NOTIFICATIONS is skipped. Since
                                    // it is the only entry, no request is made at all.
                                    if (!c_2.a() && TextUtils.equals(permissions[i], "android.permission.POST_NOTIFICATIONS")) {
                                        skipped.add(i);
                                    }
                                }
                                int skippedCount = skipped.size();
                                String[] filtered = skippedCount > 0 ? new String[permissions.length - skippedCount] : permissions;
                                if (skippedCount > 0) {
                                    // If every entry was skipped, nothing is requested.
                                    if (skippedCount != permissions.length) {
                                        int next = 0;
                                        for (; index < permissions.length; index++) {
                                            if (!skipped.contains(index)) {
                                                filtered[next] = permissions[index];
                                                next++;
                                            }
                                        }
                                        b_2.b(activity, permissions, 14181);
                                    }
                                } else {
                                    b_2.b(activity, permissions, 14181);
                                }
                            }
                        } else if (!new D_2(activity).a()) {
                            AppBridge.openNotificationSettings(activity);
                        }
                    }
                    // Reached whether or not a request or the settings screen was started, so OK
                    // always closes the dialog on this path.
                    this.P(false, false);
                }
                break;
            }
            case R.id.btnCancel:
                this.P(false, false);
                break;

            default:
                break;
        }

    }
}
