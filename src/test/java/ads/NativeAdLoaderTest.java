/*
 * Checks that with main_native_ad on and native_ad_count 2, the main screen's list ends up with
 * two native ad template views and the loader keeps two ads. Views are counted by their type, not
 * by their position in the list.
 */
package ads;

import static ads.AdTestSupport.settings;
import static ads.AdTestSupport.waitForAds;
import static app.proxy.ServerTestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import cn.lanvinia.proxyevery.MainActivity;

import com.google.android.ads.nativetemplates.TemplateView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoaderTest {

    @Test
    public void theMainScreenListShowsNativeAdCountAdsOnce() throws Exception {
        settings("{\"main_native_ad\":true,\"parameter\":{\"native_ad_count\":2}}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForAds();
        // The extra looper run lets the list update queued after loading add its views; adding the
        // same ads a second time would raise the count above 2.
        idle(0);
        LinearLayout list = main.get().mainFragment.contentLayout;
        int ads = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TemplateView) ads++;
        }
        assertEquals(2, ads);
        assertEquals(2, NativeAdLoader.INSTANCE.nativeAds.size());
        main.pause().stop().destroy();
        AdTestSupport.reset();
    }
}
