/*
 * Preference click listener that shows the long debug-mode toast, using the fragment's activity as
 * the context; both kinds do the same thing.
 */
package app.callbacks;

import android.preference.Preference;
import android.widget.Toast;

import cn.lanvinia.proxyevery.R;
import cn.lanvinia.proxyevery.SettingFragment;

public final class PreferenceToastListener implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final SettingFragment fragment;

    public PreferenceToastListener(SettingFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 0:
                Toast.makeText(fragment.getActivity(), R.string.toast_debug_mode, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(fragment.getActivity(), R.string.toast_debug_mode, Toast.LENGTH_LONG).show();
                break;
        }
        // Returning false tells the preference framework that the click was not handled, so the
        // preference's default click handling still runs.
        return false;
    }
}
