/*
 * Covers the splash screen's three ad paths: no ad settings, a native ad with a skip countdown,
 * and an app-open ad when the app comes back from the background. settings installs the ad
 * configuration each test needs and returns the app, which the last test uses to move its
 * background timer. tearDown destroys any main activity still alive and resets the ad state.
 */
package cn.lanvinia.proxyevery;

import static ads.AdTestSupport.settings;
import static ads.AdTestSupport.waitForAds;
import static app.proxy.ServerTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.callbacks.ActivityPostTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    ActivityController<?> main;

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
        ads.AdTestSupport.reset();
    }

    Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void withoutAdSettingsTheSplashGoesStraightToTheMainScreenAndNoAdShows() {
        // With empty settings, the splash starts MainActivity at once and finishes. The main
        // screen then adds no ad views: no banner children, a hidden top container, a hidden
        // reward button and no native template in the content.
        settings("{}");
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(start.get().isFinishing());
        assertNull(start.get().findViewById(R.id.ad_placeholder));
        start.pause().stop().destroy();

        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        MainFragment fragment = ((MainActivity) main.get()).mainFragment;
        assertEquals(0, fragment.topAdContainer.getChildCount() + fragment.bottomAdContainer.getChildCount());
        assertEquals(View.GONE, fragment.topAdContainer.getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.reward_button).getVisibility());
        for (int i = 0; i < fragment.contentLayout.getChildCount(); i++) {
            assertFalse(fragment.contentLayout.getChildAt(i) instanceof com.google.android.ads.nativetemplates.TemplateView);
        }
    }

    @Test
    public void nativeSplashShowsTheAdThenMovesOnAfterItsSkipCountdown() throws Exception {
        // A one-second skip shows the native ad with a 1S Skip label, after which the splash moves
        // on by itself.
        settings("{\"interstitial_mode\":2,\"parameter\":{\"start_open_skip_second\":1}}");
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        waitForAds();
        idle(0);
        View ad = start.get().findViewById(R.id.ad_placeholder);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Ad", ((TextView) ad).getText().toString());
        assertEquals("1S Skip", start.get().countdownText.getText().toString());
        // A wait tick posted before the ad came in no longer counts.
        new ActivityPostTask(start.get(), new int[]{0}, 1).run();
        idle(0);
        assertNull(nextStarted());

        Intent next = null;
        // Polls for up to about 3 s (300 rounds of 10 ms) until the countdown starts the main
        // screen.
        for (int i = 0; i < 300 && next == null; i++) {
            Thread.sleep(10);
            idle(0);
            next = nextStarted();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.get().isFinishing());
        start.pause().stop().destroy();
    }

    @Test
    public void appOpenAdShowsOnTheSplashWhenTheAppComesBack() {
        MainApp app = settings("{\"interstitial_mode\":3,\"background_out_time_second\":60}");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);

        // First return: the splash comes up with the loaded app-open ad, which shows and is
        // dismissed; the splash then finishes and the main screen stays.
        main.pause().stop();
        idle(0);
        main.restart().resume();
        Intent hot = nextStarted();
        // The splash intent started on return carries HotFlag, and the splash is built from that
        // same intent.
        assertTrue(hot.getBooleanExtra("HotFlag", false));
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, hot).setup();
        idle(1000);
        assertTrue(start.get().isFinishing());
        // After the ad is dismissed, the splash finishes without starting anything, so the main
        // screen that is already running is what remains.
        assertNull(nextStarted());
        start.pause().stop().destroy();

        // A short stay in the background brings no ad, one past background_out_time_second does.
        main.pause().stop();
        idle(0);
        main.restart().resume();
        // An immediate return, well inside 60 s, starts no splash.
        assertNull(nextStarted());
        main.pause().stop();
        idle(0);
        // Moving the stored background entry time back 61 s puts the stay past the 60 s
        // background_out_time_second, so this return starts the splash again.
        app.backgroundEnteredTime -= 61000;
        main.restart().resume();
        assertTrue(nextStarted().getBooleanExtra("HotFlag", false));
    }
}
