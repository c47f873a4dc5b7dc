/*
 * Checks that PreferenceHelper still stores and reads a string and a boolean with providerCreated
 * set to false, as on the core side, and that the values reach the app's default
 * SharedPreferences.
 */
package cn.lanvinia.proxyevery.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import prefs.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APSContentProviderTest {
    @Test
    public void coreSideSharesPreferencesThroughTheMainProvider() {
        Application app = RuntimeEnvironment.getApplication();
        // As in the core process, where this provider does not run.
        PreferenceHelper.providerCreated = false;
        try {
            PreferenceHelper.putString(app, "httpPort", "8181");
            PreferenceHelper.putBoolean(app, "httpAuth", true);
            assertEquals("8181", PreferenceHelper.getString(app, "httpPort", "1"));
            assertTrue(PreferenceHelper.getBoolean(app, "httpAuth", false));
        } finally {
            // The flag is static, so it is restored in finally to keep later tests in the same JVM
            // from running with it off.
            PreferenceHelper.providerCreated = true;
        }
        // This reads the default SharedPreferences directly, which shows that the helper's write
        // reached that store.
        assertEquals("8181", PreferenceManager.getDefaultSharedPreferences(app).getString("httpPort", null));
    }
}
