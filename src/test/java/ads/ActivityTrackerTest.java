/*
 * Checks the reward button's flow with settings that turn main_reward_ad on. The AdDialog it opens
 * waits with a progress label while no ad is loaded. A cancel leaves a pending action of kind 17,
 * which reopens the dialog on the next resume once the ad is in. OK shows the ad and clears the
 * tracker's state. Time is moved by running the main looper with idle and by advancing the
 * dialog's progress animator.
 */
package ads;

import static ads.AdTestSupport.logged;
import static ads.AdTestSupport.settings;
import static app.proxy.ServerTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.dialog.AdDialog;

import cn.lanvinia.proxyevery.MainActivity;
import cn.lanvinia.proxyevery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    /**
     * Pending transactions are run first, so a dialog shown or dismissed by a click is visible to
     * the tag lookup.
     */
    AdDialog dialog(FragmentManager fm) {
        fm.executePendingTransactions();
        return (AdDialog) fm.findFragmentByTag("AdDialog");
    }

    @Test
    public void theRewardButtonOpensAdDialogWhichWaitsForTheAdAndComesBackOnceItIsIn() {
        settings("{\"parameter\":{\"main_reward_ad\":1}}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentManager fm = main.get().getSupportFragmentManager();
        View button = main.get().findViewById(R.id.reward_button);
        assertEquals(View.VISIBLE, button.getVisibility());

        // No ad yet: OK waits, with its progress; cancel leaves the dialog to come back.
        button.performClick();
        AdDialog waiting = dialog(fm);
        assertFalse(waiting.okButton.isEnabled());
        assertEquals("Wait 0%", waiting.okButton.getText().toString());
        // Advancing the animator by 5000 ms moves the label off 0% even though no ad has loaded.
        waiting.progressAnimator.setCurrentPlayTime(5000);
        assertNotEquals("Wait 0%", waiting.okButton.getText().toString());
        waiting.cancelButton.performClick();
        assertNull(dialog(fm));
        assertEquals(17, ActivityTracker.INSTANCE.pendingAction.kind);

        // The ad is in: the next resume opens the dialog again, ready.
        idle(0);
        // The looper run just before lets the ad load; the pause and resume then take the pending
        // action, which clears it and reopens the dialog with OK enabled.
        main.pause().resume();
        AdDialog ready = dialog(fm);
        assertTrue(ready.okButton.isEnabled());
        assertEquals("OK", ready.okButton.getText().toString());
        assertNull(ActivityTracker.INSTANCE.pendingAction);
        // OK shows the ad; once it is over, the slot is free for the next.
        ready.okButton.performClick();
        assertNull(dialog(fm));
        assertNull(ActivityTracker.INSTANCE.state);
        // After OK, the latest toast must be the subscribe_update_failure text, and both reward
        // events must appear in the log.
        assertEquals(main.get().getString(R.string.subscribe_update_failure), ShadowToast.getTextOfLatestToast());
        assertTrue(logged("event_show_reward_dialog"));
        assertTrue(logged("event_show_reward_ok"));

        // An ad that comes in while the dialog waits enables OK.
        button.performClick();
        AdDialog again = dialog(fm);
        assertFalse(again.okButton.isEnabled());
        idle(0);
        // With the ad loaded while the dialog waits, advancing the animator is enough to turn the
        // label to OK and enable the button.
        again.progressAnimator.setCurrentPlayTime(5000);
        assertTrue(again.okButton.isEnabled());
        assertEquals("OK", again.okButton.getText().toString());
        main.pause().stop().destroy();
        AdTestSupport.reset();
    }
}
