/*
 * Shows a cancelable contact dialog whose two buttons send clicks to ContactClickListener
 * instances, action 0 for btn_telegram and 1 for btn_email, and each listener dismisses the dialog
 * itself. onStart() stretches the window to full width and centers it.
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

import androidx.fragment.app.DialogFragment;

import cn.lanvinia.proxyevery.R;

public class ContactDialog extends DialogFragment implements View.OnClickListener {
    public Button telegramButton;
    public Button emailButton;

    public ContactDialog() {
        super();
        Log.d("AD", "ContactDialog");
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        // Inflated with no parent, so the root's XML layout params are dropped. onStart() sets the width
        // and placement on the window instead.
        final View inflate = layoutInflater.inflate(R.layout.dialog_contact, null);
        this.telegramButton = inflate.findViewById(R.id.btn_telegram);
        this.emailButton = inflate.findViewById(R.id.btn_email);

        // Each listener holds this dialog so it can reach its context and dismiss it after acting.
        this.telegramButton.setOnClickListener(new ContactClickListener(this,0));
        this.emailButton.setOnClickListener(new ContactClickListener(this,1));

        return inflate;
    }

    @Override
    public final void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Cancelable, so a back press or an outside tap also closes it without running either
            // action.
            dialog.setCancelable(true);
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
        // Only a btnOk view dismisses here; the two buttons above report to ContactClickListener
        // rather than to this method.
        if (view.getId() == R.id.btnOk) {
            this.dismiss();
        }
    }
}
