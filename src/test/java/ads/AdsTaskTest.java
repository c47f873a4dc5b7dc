/*
 * Checks that banner_placement 3 puts one visible banner in both the top and the bottom ad
 * containers of the main screen. waitForAds lets the ads SDK start on its own thread before the
 * containers are inspected.
 */
package ads;

import static ads.AdTestSupport.settings;
import static ads.AdTestSupport.waitForAds;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.lanvinia.proxyevery.MainActivity;
import cn.lanvinia.proxyevery.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTaskTest {

    @Test
    public void placementThreeShowsABannerAtTheTopAndAtTheBottomOfTheMainScreen() throws Exception {
        settings("{\"banner_placement\":3}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForAds();
        MainFragment fragment = main.get().mainFragment;
        for (FrameLayout container : new FrameLayout[]{fragment.topAdContainer, fragment.bottomAdContainer}) {
            assertEquals(View.VISIBLE, container.getVisibility());
            assertEquals(1, container.getChildCount());
            // Each container must hold exactly one child, a TextView reading Ad, so a placement
            // that fills only one side or adds twice fails.
            assertEquals("Ad", ((TextView) container.getChildAt(0)).getText().toString());
        }
        main.pause().stop().destroy();
        AdTestSupport.reset();
    }
}
