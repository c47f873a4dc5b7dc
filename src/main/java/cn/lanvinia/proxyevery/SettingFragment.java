/*
 * Loads a preference screen for four listeners (one with address, port, password and encryption,
 * plus HTTP, SOCKS and relay) and checks edits before they are stored. onCreate binds each
 * preference by key, fills every address list with the device's IP addresses behind an "any"
 * entry, and registers this fragment as change listener. It then calls updateSummaries to show
 * current values and enable dependent fields. onPreferenceChange returns false for out-of-range
 * ports and malformed remote hosts, which leaves the stored value as it was. It also schedules a
 * TaskRunnable 200 ms later for every change, whether accepted or not.
 */
package cn.lanvinia.proxyevery;

import app.callbacks.PreferenceToastListener;
import app.callbacks.ProxyUtils;

import tasks.IndexedRunnable;

import app.runner.TaskRunnable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import java.util.ArrayList;

public class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * The preference fields are looked up by key in onCreate and then used without null checks, so
     * the keys in R.xml.preferences must match the strings used there.
     */
    public EditTextPreference passwordPref;

    public EditTextPreference portPref;

    public ListPreference ipAddressPref;

    public EditTextPreference httpPortPref;

    public ListPreference httpIpAddressPref;

    public EditTextPreference httpUsernamePref;

    public EditTextPreference httpPasswordPref;

    public ListPreference encryptionPref;

    public SwitchPreference httpAuthPref;

    /**
     * The port used when parsing fails. 0 lies outside both accepted port ranges, so an unparsable
     * entry is rejected.
     */
    public static final int defaultZero = 0;
    public ListPreference socksIpAddressPref;
    public EditTextPreference socksPortPref;
    public EditTextPreference socksUsernamePref;
    public EditTextPreference socksPasswordPref;
    public SwitchPreference socksAuthPref;
    public ListPreference relayIpAddressPref;
    public EditTextPreference relayPortPref;
    public EditTextPreference relayRemoteHostPref;
    public EditTextPreference relayRemotePortPref;
    public SwitchPreference autoStartPref;

    /**
     * Copies each preference's current value into its summary and sets the enabled state of
     * dependent fields; onCreate calls it once after all fields are bound.
     */
    public final void updateSummaries() {
        ipAddressPref.setSummary(ipAddressPref.getValue());
        portPref.setSummary(portPref.getText());
        passwordPref.setSummary(passwordPref.getText());
        // Shows the entry label rather than the stored value.
        encryptionPref.setSummary(encryptionPref.getEntry());

        httpIpAddressPref.setSummary(httpIpAddressPref.getValue());
        httpPortPref.setSummary(httpPortPref.getText());
        httpUsernamePref.setSummary(httpUsernamePref.getText());
        httpPasswordPref.setSummary(httpPasswordPref.getText());

        boolean enabled = httpAuthPref.isChecked();
        httpAuthPref.setChecked(enabled);
        // Username and password are editable only while the auth switch is on.
        if (enabled) {
            httpUsernamePref.setEnabled(true);
            httpPasswordPref.setEnabled(true);
        } else {
            httpUsernamePref.setEnabled(false);
            httpPasswordPref.setEnabled(false);
        }

        // Example: the value "none" disables the password field. Any other value, including null,
        // leaves it enabled.
        passwordPref.setEnabled(! "none".equals(encryptionPref.getValue()));


        socksIpAddressPref.setSummary(socksIpAddressPref.getValue());
        socksPortPref.setSummary(socksPortPref.getText());
        socksUsernamePref.setSummary(socksUsernamePref.getText());
        socksPasswordPref.setSummary(socksPasswordPref.getText());

        enabled = socksAuthPref.isChecked();
        socksAuthPref.setChecked(enabled);
        if (enabled) {
            socksUsernamePref.setEnabled(true);
            socksPasswordPref.setEnabled(true);
        } else {
            socksUsernamePref.setEnabled(false);
            socksPasswordPref.setEnabled(false);
        }


        relayIpAddressPref.setSummary(relayIpAddressPref.getValue());
        relayPortPref.setSummary(relayPortPref.getText());
        relayRemoteHostPref.setSummary(relayRemoteHostPref.getText());
        relayRemotePortPref.setSummary(relayRemotePortPref.getText());
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findPreference calls, which return null until the screen is
        // inflated.
        addPreferencesFromResource(R.xml.preferences);

        ipAddressPref = (ListPreference) findPreference("ipAddress");
        portPref = (EditTextPreference) findPreference("port");
        passwordPref = (EditTextPreference) findPreference("password");
        encryptionPref = (ListPreference) findPreference("encryption");

        httpIpAddressPref = (ListPreference) findPreference("httpIpAddress");
        httpPortPref = (EditTextPreference) findPreference("httpPort");
        httpAuthPref = (SwitchPreference) findPreference("httpAuth");
        httpUsernamePref = (EditTextPreference) findPreference("httpUsername");
        httpPasswordPref = (EditTextPreference) findPreference("httpPassword");

        socksIpAddressPref = (ListPreference) findPreference("socksIpAddress");
        socksPortPref = (EditTextPreference) findPreference("socksPort");
        socksAuthPref = (SwitchPreference) findPreference("socksAuth");
        socksUsernamePref = (EditTextPreference) findPreference("socksUsername");
        socksPasswordPref = (EditTextPreference) findPreference("socksPassword");

        relayIpAddressPref = (ListPreference) findPreference("relayIpAddress");
        relayPortPref = (EditTextPreference) findPreference("relayPort");
        relayRemoteHostPref = (EditTextPreference) findPreference("key_relay_remote_host");
        relayRemotePortPref = (EditTextPreference) findPreference("key_relay_remote_port");
        autoStartPref = (SwitchPreference) findPreference("key_auto_start_setting");

        ArrayList<String> ipAddresses = ProxyUtils.getIpAddresses();
        ipAddresses.add(0, getString(R.string.any_address));
        String[] ipAddressVector = new String[ipAddresses.size()];
        ipAddressVector = ipAddresses.toArray(ipAddressVector);

        ipAddressPref.setEntries(ipAddressVector);
        ipAddressPref.setEntryValues(ipAddressVector);
        ipAddressPref.setOnPreferenceChangeListener(this);
        portPref.setOnPreferenceChangeListener(this);
        passwordPref.setOnPreferenceChangeListener(this);
        encryptionPref.setOnPreferenceChangeListener(this);

        httpIpAddressPref.setEntries(ipAddressVector);
        httpIpAddressPref.setEntryValues(ipAddressVector);
        httpIpAddressPref.setOnPreferenceChangeListener(this);
        httpPortPref.setOnPreferenceChangeListener(this);
        httpAuthPref.setOnPreferenceChangeListener(this);
        httpPasswordPref.setOnPreferenceChangeListener(this);
        httpUsernamePref.setOnPreferenceChangeListener(this);

        // Auth switches also get a click listener, with index 0 for HTTP and 1 for SOCKS, on top
        // of the shared change listener.
        httpAuthPref.setOnPreferenceClickListener(new PreferenceToastListener(this,0));

        socksIpAddressPref.setEntries(ipAddressVector);
        socksIpAddressPref.setEntryValues(ipAddressVector);
        socksIpAddressPref.setOnPreferenceChangeListener(this);
        socksPortPref.setOnPreferenceChangeListener(this);
        socksAuthPref.setOnPreferenceChangeListener(this);
        socksPasswordPref.setOnPreferenceChangeListener(this);
        socksUsernamePref.setOnPreferenceChangeListener(this);

        socksAuthPref.setOnPreferenceClickListener(new PreferenceToastListener(this,1));

        relayIpAddressPref.setEntries(ipAddressVector);
        relayIpAddressPref.setEntryValues(ipAddressVector);
        relayIpAddressPref.setOnPreferenceChangeListener(this);
        relayPortPref.setOnPreferenceChangeListener(this);
        relayRemoteHostPref.setOnPreferenceChangeListener(this);
        relayRemotePortPref.setOnPreferenceChangeListener(this);
        autoStartPref.setOnPreferenceChangeListener(this);

        updateSummaries();
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, Object newValue) {

        // Posted before any check, so it runs even when the change below is rejected.
        uiHandler.postDelayed(
                new TaskRunnable(2,this),
                200L);

        // All four local ports must lie in 1024..65535. Example: "8080" is accepted, "80" is
        // rejected with a toast, and "abc" fails to parse, stays 0 and is rejected.
        if (preference == portPref || preference == httpPortPref || preference == socksPortPref || preference == relayPortPref) {
            int port = defaultZero;
            try {
                port = Integer.parseInt((String) newValue);
            } catch (Exception e) {
            }
            if (port < 1024 || port > 65535) {
                Toast.makeText(getActivity(), R.string.local_port_has_to_be_between, Toast.LENGTH_LONG).show();
                return false;
            }
        } else if (preference == relayRemotePortPref) {
            int port = defaultZero;
            try {
                port = Integer.parseInt((String) newValue);
            } catch (Exception e) {
            }
            if (port < 1 || port > 65535) {
                Toast.makeText(getActivity(), R.string.remote_port_has_to_be_between, Toast.LENGTH_LONG).show();
                return false;
            }
        } else if (preference == autoStartPref) {
            // Only switching auto start on schedules IndexedRunnable 12 after 1 s; switching it
            // off does nothing extra.
            if((Boolean) newValue) {
                uiHandler.postDelayed(
                        new IndexedRunnable(12,this),
                        1000L);
            }
        } else if (preference == relayRemoteHostPref) {
            // The host is accepted if it matches either the IP or the domain pattern. Any
            // exception, such as a null value reaching matcher(), leaves valid false and rejects
            // the entry.
            boolean valid = false;
            try {
                String host = (String) newValue;
                if (ProxyUtils.IP_PATTERN.matcher(host).matches() || ProxyUtils.DOMAIN_PATTERN.matcher(host).matches()) {
                    valid = true;
                }
            } catch (Exception e) {
            }
            if (!valid) {
                Toast.makeText(getActivity(), R.string.must_input_remote_host, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // Preferences with no rule above are always accepted.
        return true;
    }
}
