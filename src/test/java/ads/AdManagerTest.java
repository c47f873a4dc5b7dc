/*
 * Checks the interstitial held by the app's AdManager under interstitial_mode 1. Coming back from
 * the background leaves it shown and done, and a new one loads afterwards. The refresh task,
 * PostingTimerTask kind 1, replaces only an ad loaded four hours back or more. Each test stores
 * the settings, builds the main activity and runs the looper, so the first ad is loaded before the
 * test begins.
 */
package ads;

import static ads.AdTestSupport.settings;
import static app.proxy.ServerTestSupport.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.callbacks.PostingTimerTask;

import cn.lanvinia.proxyevery.MainActivity;
import cn.lanvinia.proxyevery.MainApp;

import com.google.android.gms.ads.FullScreenAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    ActivityController<MainActivity> main;
    AdManager manager;

    @Before
    public void setUp() {
        settings("{\"interstitial_mode\":1}");
        manager = MainApp.foregroundChecker;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        AdTestSupport.reset();
    }

    @Test
    public void theAdShowsWhenTheAppComesBackAndTheNextOneLoadsAfterItsDismissal() {
        FullScreenAd first = manager.interstitialAd;
        assertTrue(manager.isAdFresh());
        main.pause().stop();
        main.restart().resume();
        // adShowing is already false again after the resume, and the following looper run loads a
        // replacement distinct from the first ad.
        assertFalse(AdManager.adShowing);
        idle(0);
        assertNotNull(manager.interstitialAd);
        assertNotSame(first, manager.interstitialAd);
    }

    @Test
    public void theHalfHourlyRefreshReloadsOnlyAnAdOlderThanFourHours() {
        FullScreenAd first = manager.interstitialAd;
        new PostingTimerTask(1, manager).run();
        idle(0);
        assertSame(first, manager.interstitialAd);

        // Moving loadedAtMillis back by four hours, 14,400,000 ms, makes isAdFresh false, so the
        // same task now loads a new ad.
        manager.loadedAtMillis -= 4 * 3600 * 1000L;
        assertFalse(manager.isAdFresh());
        new PostingTimerTask(1, manager).run();
        idle(0);
        assertNotSame(first, manager.interstitialAd);
        assertTrue(manager.isAdFresh());
    }
}
