/*
 * Checks the settings screen. Each value goes through its preference's change listener, is stored
 * under its preference key and is shown as the summary. change imitates a dialog's OK, so a false
 * return means the listener refused the value and nothing was stored.
 */
package cn.lanvinia.proxyevery;

import static app.proxy.ServerTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import prefs.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    /** What a preference's dialog does on OK: ask the listener, then store the value. */
    static boolean change(Preference preference, String value) {
        // As in the framework, the listener runs first, and a false return skips the store,
        // leaving the old value and summary.
        if (!preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) return false;
        if (preference instanceof EditTextPreference) ((EditTextPreference) preference).setText(value);
        else ((ListPreference) preference).setValue(value);
        // Lets the posted summary and enabling updates run before the caller asserts.
        idle(200);
        return true;
    }

    @Test
    public void settingsAreValidatedSavedAndSummarised() {
        Application app = RuntimeEnvironment.getApplication();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SettingFragment settings = (SettingFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
        assertEquals(app.getString(R.string.def_http_port), settings.httpPortPref.getSummary());

        // 80 is refused as the local HTTP port with a toast; 8081 is accepted, saved under
        // httpPort and shown as the summary.
        assertFalse(change(settings.httpPortPref, "80"));
        assertEquals(app.getString(R.string.local_port_has_to_be_between), ShadowToast.getTextOfLatestToast());
        assertTrue(change(settings.httpPortPref, "8081"));
        assertEquals("8081", PreferenceHelper.getString(app, "httpPort", ""));
        assertEquals("8081", settings.httpPortPref.getSummary());

        assertFalse(change(settings.relayRemotePortPref, "0"));
        assertEquals(app.getString(R.string.remote_port_has_to_be_between), ShadowToast.getTextOfLatestToast());
        // A host containing a space is refused as the remote host, while example.test passes.
        assertFalse(change(settings.relayRemoteHostPref, "no host"));
        assertEquals(app.getString(R.string.must_input_remote_host), ShadowToast.getTextOfLatestToast());
        assertTrue(change(settings.relayRemoteHostPref, "example.test"));

        assertEquals(app.getString(R.string.any_address), settings.relayIpAddressPref.getEntries()[0]);
        assertTrue(change(settings.relayIpAddressPref, "127.0.0.1"));
        assertEquals("127.0.0.1", settings.relayIpAddressPref.getSummary());

        assertTrue(settings.passwordPref.isEnabled());
        // Choosing none as the encryption disables the password preference, and the HTTP username
        // preference is also disabled at that point.
        assertTrue(change(settings.encryptionPref, "none"));
        assertFalse(settings.passwordPref.isEnabled());
        assertFalse(settings.httpUsernamePref.isEnabled());

        activity.findViewById(R.id.settings_left_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
