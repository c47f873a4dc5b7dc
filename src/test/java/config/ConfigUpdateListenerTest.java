/*
 * Checks that a remote ad_show_param replaces the stored ad settings only when its JSON holds
 * entries. Under "{}" a stored banner_placement of 2 survives. Under a non-empty object the
 * settings are replaced whole, so banner_placement falls back to 0, and the raw JSON is saved
 * under key_ad_show_param.
 */
package config;

import static ads.AdTestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import adconfig.AdLayoutMode;

import cn.lanvinia.proxyevery.MainApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.PreferenceHelper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateListenerTest {

    @After
    public void tearDown() {
        // remoteConfig is static, so teardown puts the "{}" default back and resets the helper
        // state for later tests.
        AdLayoutMode.remoteConfig.setDefaultsAsync(Collections.singletonMap("ad_show_param", "{}"));
        ads.AdTestSupport.reset();
    }

    @Test
    public void remoteAdSettingsReplaceTheStoredOnesOnlyWhenTheyHoldAny() {
        // The defaults of my_defaults hold none: the stored settings stay.
        assertEquals("{}", AdLayoutMode.remoteConfig.getString("ad_show_param"));
        MainApp app = settings("{\"banner_placement\":2}");
        assertEquals(2, AdLayoutMode.getPlacement());

        AdLayoutMode.remoteConfig.setDefaultsAsync(Collections.singletonMap("ad_show_param", "{\"interstitial_mode\":1}"));
        // The same stored settings are given again, and placement reads 0 because the remote
        // object replaces them rather than merging with them.
        settings("{\"banner_placement\":2}");
        assertEquals(0, AdLayoutMode.getPlacement());
        assertEquals(1, AdLayoutMode.getInterstitialMode());
        assertEquals("{\"interstitial_mode\":1}", PreferenceHelper.getString(app, "key_ad_show_param", ""));
        // The BusEvent reached MainApp, which started the interstitial ads.
        assertNotNull(MainApp.foregroundChecker);
    }
}
