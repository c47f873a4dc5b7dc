/*
 * Exercises the main screen's options menu, its dialogs and its startup prompts under Robolectric.
 * setUp builds a fully started activity and gives 300 ms of looper time to the work it posts;
 * tearDown destroys it. The helpers click a menu item and return the intent it started, look up
 * dialog fragments by tag, and add the plugin package to the shadow package manager. The battery,
 * notification and help-row tests use that install to move the screen from its without-plugin
 * state to its with-plugin state.
 */
package cn.lanvinia.proxyevery;

import static app.proxy.ServerTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.dialog.ContactDialog;
import app.dialog.NotificationPermissionDialog;
import app.dialog.RatingDialog;
import prefs.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package name the battery and notification items point at once it is installed through
     * installPlugin.
     */
    static final String PLUGIN = "com.github.exampleuser.tunnelshare";
    Application app;
    ActivityController<MainActivity> activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
    }

    @After
    public void tearDown() {
        activity.pause().stop().destroy();
        idle(0);
    }

    /**
     * Clicks the item through the activity's shadow and runs the posted work, then pops the next
     * started intent, which is null when the click started none.
     */
    Intent click(int id) {
        shadowOf(activity.get()).clickMenuItem(id);
        idle(0);
        return shadowOf(app).getNextStartedActivity();
    }

    Fragment dialog(String tag) {
        return activity.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    void installPlugin() {
        PackageInfo info = new PackageInfo();
        info.packageName = PLUGIN;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void menuItemsOpenTheirScreensAndIntents() {
        assertEquals(SettingActivity.class.getName(), click(R.id.menu_item_setting).getComponent().getClassName());
        assertEquals(Intent.ACTION_CHOOSER, click(R.id.menu_app_share).getAction());
        assertEquals(HowActivity.class.getName(), click(R.id.menu_how_help).getComponent().getClassName());
        assertEquals("https://docs.example/privacy", click(R.id.menu_app_privacy).getDataString());
        // Without the plugin, the notification item starts nothing and only shows the no-VPN
        // toast.
        assertNull(click(R.id.action_notification_permission));
        assertEquals(app.getString(R.string.hint_no_vpn_installed), ShadowToast.getTextOfLatestToast());

        // Battery items: this app's while it is not exempt, the plugin's while it is installed.
        Menu menu = activity.get().optionsMenu;
        assertTrue(menu.findItem(R.id.action_permission).isVisible());
        assertFalse(menu.findItem(R.id.action_vpn_battery_optimization).isVisible());
        Intent battery = click(R.id.action_permission);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        // The new install and the battery exemption reach the menu only after the pause and resume
        // below, which is when the test expects the two battery items to swap visibility.
        installPlugin();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        activity.pause().resume();
        assertFalse(menu.findItem(R.id.action_permission).isVisible());
        assertTrue(menu.findItem(R.id.action_vpn_battery_optimization).isVisible());
        assertEquals("package:" + PLUGIN, click(R.id.action_vpn_battery_optimization).getDataString());
        // With the plugin present, the notification item opens the notification settings for the
        // plugin's package rather than for this app's.
        assertEquals(PLUGIN, click(R.id.action_notification_permission).getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void ratingDialogSendsHighRatingsToTheStoreAndLowOnesByMail() {
        click(R.id.menu_item_feedback);
        RatingDialog rating = (RatingDialog) dialog("RatingDialog");
        // Submitting at the bar's starting rating takes the high path: this app's store page opens
        // and the dialog is gone once the looper has run.
        rating.submitButton.performClick();
        idle(0);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(dialog("RatingDialog"));

        click(R.id.menu_item_feedback);
        rating = (RatingDialog) dialog("RatingDialog");
        android.widget.RatingBar bar = rating.getView().findViewById(R.id.ratingBar);
        // A rating of 3 takes the low path: the button reads submit, and the click starts a mail
        // intent whose subject carries the rating as 3.0.
        bar.setRating(3f);
        assertEquals(app.getString(R.string.submit), rating.submitButton.getText().toString());
        rating.submitButton.performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:developer@mail.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("3.0"));
    }

    @Test
    public void contactDialogOpensTelegramOrMailAndSaysWhenNoMailAppIsThere() {
        click(R.id.menu_contact_help);
        ((ContactDialog) dialog("ContactDialog")).telegramButton.performClick();
        assertEquals("https://t.me/joinchat/EXAMPLE_INVITE", shadowOf(app).getNextStartedActivity().getDataString());
        idle(0);
        assertNull(dialog("ContactDialog"));

        // checkActivities(true) makes started intents resolve against installed apps, so with no
        // mail app the email button falls back to the toast.
        shadowOf(app).checkActivities(true);
        click(R.id.menu_contact_help);
        ((ContactDialog) dialog("ContactDialog")).emailButton.performClick();
        assertEquals(app.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationPromptAsksForThePermissionAndOpensSettingsWhenStillOff() {
        // With notifications off, the prompt shows by itself within two seconds of looper time.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        idle(2000);
        NotificationPermissionDialog prompt = (NotificationPermissionDialog) dialog("NotificationOpenDialog");
        prompt.enableButton.performClick();
        // The request code is fed back with a denied grant (-1), and a denial leads to the app's
        // notification settings.
        assertEquals(14181, shadowOf(activity.get()).getLastRequestedPermission().requestCode);
        activity.get().onRequestPermissionsResult(14181, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{-1});
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void ratingPromptShowsOnceTwoDaysAfterInstall() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Backdating install and update by three days puts the app past two days since install, so
        // the running activity shows the rating prompt and stores the shown flag.
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis() - 3 * 86400000L;
        idle(600);
        assertNotNull(dialog("RatingDialog"));
        assertTrue(PreferenceHelper.getBoolean(app, "key_has_SHOW_review", false));

        // A fresh activity reads that flag and must not show the prompt a second time.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        assertNull(again.get().getSupportFragmentManager().findFragmentByTag("RatingDialog"));
        again.pause().stop().destroy();
    }

    @Test
    public void helpRowOpensTheHowToAndHidesOnceThePluginIsInstalled() {
        MainFragment fragment = activity.get().mainFragment;
        // The help row's title opens the how-to screen while the plugin is missing; after the
        // install and a resume, the whole row is hidden.
        fragment.statusRow.titleText.performClick();
        assertEquals(HowActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, fragment.statusRow.view.getVisibility());
        installPlugin();
        activity.pause().resume();
        assertEquals(View.GONE, fragment.statusRow.view.getVisibility());
    }
}
