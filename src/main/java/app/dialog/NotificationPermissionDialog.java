/*
 * Asks the user to turn on notifications from a non-cancelable dialog. Enable first checks whether
 * notifications are already on. If not, on API 33 and later it requests POST_NOTIFICATIONS from
 * the host MainActivity when that permission is denied, and below API 33 it opens the notification
 * settings through AppBridge. The dialog closes right after, without waiting for the permission
 * result, while cancel just closes it.
 */
package app.dialog;

import app.ui.AppBridge;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import cn.lanvinia.proxyevery.MainActivity;
import cn.lanvinia.proxyevery.R;

import java.util.Arrays;
import java.util.HashSet;

public class NotificationPermissionDialog extends DialogFragment implements View.OnClickListener{

    public Button enableButton;
    public Button cancelButton;

    public NotificationPermissionDialog(){
        Log.d("AD", "NotificationOpenDialog");
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater,final ViewGroup viewGroup, final Bundle savedInstanceState) {
        // Inflated with no parent and not attached, so the root's layout params are dropped;
        // onStart() sizes the window instead.
        final View view =
                layoutInflater.inflate(R.layout.item_permission_notification, null, false);

        this.enableButton = view.findViewById(R.id.btnOk);
        this.cancelButton = view.findViewById(R.id.btnCancel);

        this.enableButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        return view;

    }

    @Override
    public final void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            final Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.CENTER;
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(attributes);
            // Only the two buttons close it; back presses and outside taps do nothing.
            dialog.setCancelable(false);
        }
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnOk: {
                // If isAdded() is false or there is no activity, the click does nothing and the dialog
                // stays open.
                if (isAdded() && this.getActivity() != null) {
                    // The host must be MainActivity; any other activity makes this cast throw
                    // ClassCastException.
                    MainActivity activity = (MainActivity)this.getActivity();

                    // When notifications are already enabled, every branch below is skipped and
                    // the code goes straight to dismiss().
                    if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                        // TIRAMISU is API 33, the first level where POST_NOTIFICATIONS is a
                        // runtime permission.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // A request is made only when the permission is denied. Any other result goes
                            // straight to closing the dialog.
                            if (ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_DENIED) {
                                // Request the permission, leaving out entries the platform does not know
                                String[] permissions = {"android.permission.POST_NOTIFICATIONS"};
                                // Holds the indexes into permissions of entries to leave out;
                                // index counts up through the copy loop below.
                                HashSet<Integer> skipped = new HashSet<>();
                                int index = 0;
                                for (int i = 0; i < permissions.length; i++) {
                                    if (TextUtils.isEmpty(permissions[i])) {
                                        throw new IllegalArgumentException("Permission request for permissions "
                                                + Arrays.toString(permissions) + " must not contain null or empty values");
                                    }
                                    // Below API 33, POST_NOTIFICATIONS is skipped. Since
                                    // it is the only entry, no request is made at all.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(permissions[i], "android.permission.POST_NOTIFICATIONS")) {
                                        skipped.add(i);
                                    }
                                }
                                int skippedCount = skipped.size();
                                // With nothing skipped, filtered is the same array as permissions;
                                // otherwise it is sized for the kept entries, e.g. 3 entries with
                                // 1 skipped gives length 2.
                                String[] filtered = skippedCount > 0 ? new String[permissions.length - skippedCount] : permissions;
                                if (skippedCount > 0) {
                                    // When every entry is skipped, filtered stays empty and
                                    // neither request branch runs.
                                    if (skippedCount != permissions.length) {
                                        // next is the write slot in filtered and moves only on
                                        // kept entries, so order is kept: with index 1 skipped out
                                        // of three, entries 0 and 2 land in slots 0 and 1.
                                        int next = 0;
                                        for (; index < permissions.length; index++) {
                                            if (!skipped.contains(index)) {
                                                filtered[next] = permissions[index];
                                                next++;
                                            }
                                        }
                                        // Request code 14181 comes back with the result to the
                                        // activity's onRequestPermissionsResult, which is how that
                                        // callback tells this request apart.
                                        ActivityCompat.requestPermissions(activity, permissions, 14181);
                                    }
                                } else {
                                    ActivityCompat.requestPermissions(activity, permissions, 14181);
                                }
                            }
                        } else if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                            AppBridge.openNotificationSettings(activity);
                        }
                    }
                    // Runs right after the request or the settings launch, so the dialog is gone
                    // before the user answers.
                    this.dismiss();
                }
                break;
            }
            case R.id.btnCancel:
                this.dismiss();
                break;

            default:
                break;
        }

    }
}
