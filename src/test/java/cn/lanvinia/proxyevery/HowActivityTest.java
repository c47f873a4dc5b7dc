/*
 * Drives the how-to screen under Robolectric. Each of its four buttons is clicked in turn, and the
 * intent it started is read from the application's shadow queue and checked. The last button is
 * expected to close the screen.
 */
package cn.lanvinia.proxyevery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HowActivityTest {
    @Test
    public void eachButtonDoesWhatItsListenerSays() {
        Application app = RuntimeEnvironment.getApplication();
        HowActivity how = Robolectric.buildActivity(HowActivity.class).setup().get();
        how.findViewById(R.id.btn_setting).performClick();
        // getNextStartedActivity pops the queue, so each assertion sees only the intent started by
        // the click just before it.
        assertEquals("package:" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        how.findViewById(R.id.btn_copy).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        how.findViewById(R.id.btn_save).performClick();
        assertEquals("https://docs.example/help/android-setup", shadowOf(app).getNextStartedActivity().getDataString());
        how.findViewById(R.id.web_button).performClick();
        assertTrue(how.isFinishing());
    }
}
