/*
 * Shows an AlertDialog through the DialogFragment machinery and passes cancel events on to an
 * optional listener. onCreateDialog returns the assigned dialog if there is one. Otherwise it
 * turns off dialog showing and lazily builds an empty AlertDialog from the host activity, then
 * reuses it on later calls. The public fields must be set before the framework calls
 * onCreateDialog, or the fallback is used.
 */
package app.dialog2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import checks.Preconditions;

public class ErrorDialogFragment extends DialogFragment {
    public AlertDialog dialog;
    public DialogInterface.OnCancelListener cancelListener;
    public AlertDialog fallbackDialog;

    public ErrorDialogFragment() {
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // The listener is read into a local before the null check, and a null listener makes
        // cancel a no-op.
        DialogInterface.OnCancelListener onCancelListener = this.cancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }

    @Override // android.app.DialogFragment
    public final Dialog onCreateDialog(Bundle bundle) {
        AlertDialog dialog = this.dialog;
        if (dialog == null) {
            // With no assigned dialog, the fragment stops showing a dialog window, but a non-null
            // dialog is still returned below.
            setShowsDialog(false);
            if (fallbackDialog == null) {
                Activity activity = getActivity();
                // The builder needs the host activity as its context, so this runs only while the
                // fragment is attached.
                Preconditions.checkNotNull(activity);
                fallbackDialog = new AlertDialog.Builder(activity).create();
            }
            dialog = fallbackDialog;
        }
        return dialog;
    }

    /**
     * The int argument is ignored, so this constructor behaves like the no-arg one.
     */
    public ErrorDialogFragment(int ignored) {
    }
}
