/*
 * Edits the relay's remote host and port, stored as strings under key_relay_remote_host and
 * key_relay_remote_port. The fields open with the saved values. Save either validates and stores
 * them, or clears both keys and stops the relay when both fields are blank; in both cases it
 * dismisses and then runs onSaved. Clear only empties the fields, and cancel closes without
 * writing anything.
 */
package app.dialog;

import app.callbacks.ProxyUtils;

import app.proxy.status.ProxyStatus;

import prefs.PreferenceHelper;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import cn.lanvinia.proxyevery.R;

public class RelayConfigDialog extends DialogFragment implements View.OnClickListener{

    public Button cancelButton;
    public Button clearButton;
    public Button saveButton;

    public EditText hostInput;
    public EditText portInput;

    /**
     * Set by the caller and run after each successful save or clear, once the prefs are written
     * and the dialog is dismissed; when null it is skipped.
     */
    public Runnable onSaved;

    public RelayConfigDialog() {
        Log.d("AD", "RelayConfigDialog");
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        final View view =
                layoutInflater.inflate(R.layout.dialog_relay_config, null, false);

        this.hostInput = view.findViewById(R.id.root_host);
        this.portInput = view.findViewById(R.id.root_port);

        this.cancelButton = view.findViewById(R.id.btnCancel);
        this.clearButton = view.findViewById(R.id.btnClear);
        this.saveButton = view.findViewById(R.id.btnOk);

        // Both default to an empty string, so a first open shows empty fields.
        String port =
                PreferenceHelper.getString(this.getContext(), "key_relay_remote_port","");
        String host =
                PreferenceHelper.getString(this.getContext(), "key_relay_remote_host","");
        this.hostInput.setText(host);
        this.portInput.setText(port);

        this.cancelButton.setOnClickListener(this);
        this.clearButton.setOnClickListener(this);
        this.saveButton.setOnClickListener(this);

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
        }
    }

    @Override
    public final void onClick(final View view) {
        switch (view.getId()) {

            case R.id.btnOk: {
                int port;

                // If either field is non-blank, the values go to validation; only both fields
                // blank leads to the clear path. A blank host with port 8080 therefore sends an
                // empty host to validation.
                if(hostInput.getText() != null && !TextUtils.isEmpty(hostInput.getText().toString().trim())
                || portInput.getText() != null && !TextUtils.isEmpty(portInput.getText().toString().trim())){
                    String host = hostInput.getText().toString().trim();
                    try{
                        // Any parse failure, including an empty port, becomes -1; a typed "-1"
                        // also gives -1 and so shows invalid_port, not the range message.
                        port = Integer.parseInt(portInput.getText().toString().trim());
                    }catch (Exception e){
                        port = -1;
                    }

                    // The host is checked first, so when both fields are bad only the host message
                    // shows. Each break leaves the dialog open for another try.
                    if (!(ProxyUtils.IP_PATTERN.matcher(host).matches() || ProxyUtils.DOMAIN_PATTERN.matcher(host).matches())) {
                        Toast.makeText(this.getContext(), R.string.invalid_host, Toast.LENGTH_LONG).show();
                        break;
                    }

                    if(port == -1) {
                        Toast.makeText(this.getContext(), R.string.invalid_port, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Catches parsed values outside the TCP/UDP port range, e.g. 0 or 70000.
                    if(port < 1 || port > 65535) {
                        Toast.makeText(this.getContext(),
                                R.string.invalid_relay_port, Toast.LENGTH_LONG).show();
                        break;
                    }

                    PreferenceHelper.putString(this.getContext(),
                            "key_relay_remote_host",host);
                    PreferenceHelper.putString(this.getContext(),
                            "key_relay_remote_port", String.valueOf(port));

                    this.dismiss();

                    if(onSaved != null)
                        onSaved.run();
                } else {
                    PreferenceHelper.putString(this.getContext(),
                            "key_relay_remote_host","");
                    PreferenceHelper.putString(this.getContext(),
                            "key_relay_remote_port", "");

                    this.dismiss();

                    if(onSaved != null)
                        onSaved.run();

                    // Only clearing stops the relay; a successful save does not.
                    ProxyStatus.updateStatus("stop", ProxyStatus.tcKey);
                }

                break;
            }

            // Only the fields change; the prefs keep their values until save is clicked with both
            // fields blank.
            case R.id.btnClear: {
                this.hostInput.setText("");
                this.portInput.setText("");
                break;
            }

            // Closes without writing prefs or running onSaved.
            case R.id.btnCancel:
                this.dismiss();
                break;

            default:
                break;
        }

    }
}
