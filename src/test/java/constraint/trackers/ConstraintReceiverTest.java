/*
 * Checks that a broadcast with networkMode 1 on the plugin's network STATE action sets
 * focusUseCellular and leaves the main panel's cellular box both checked and enabled.
 */
package constraint.trackers;

import static app.proxy.ServerTestSupport.idle;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.lanvinia.proxyevery.MainActivity;
import prefs.PreferenceHelper;
import proxy.ui.MainPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConstraintReceiverTest {
    @Test
    public void pluginNetworkStateReachesTheMainScreen() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainPanel panel = activity.get().mainFragment.vpnOptionRow;
        // The box starts disabled so the test can show that the broadcast enables it again, not
        // only that it checks it.
        panel.networkBox.setEnabled(false);
        activity.get().sendBroadcast(new Intent("com.github.exampleuser.tunnelshare.network.STATE").putExtra("networkMode", 1));
        // idle(0) runs the main-looper work queued by the broadcast before the assertions read
        // preferences and the view.
        idle(0);
        assertTrue(PreferenceHelper.getBoolean(activity.get(), "focusUseCellular", false));
        assertTrue(panel.networkBox.isChecked() && panel.networkBox.isEnabled());
        activity.pause().stop().destroy();
    }
}
