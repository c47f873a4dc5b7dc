/*
 * Hosts the main screen and coordinates its options menu, banner ads, event subscription and
 * returns from system dialogs. onCreate registers with the EventBus, which onDestroy undoes, and
 * schedules two delayed MainRunnable tasks. Each server-state event then tries to load the top and
 * bottom banners into containers owned by MainFragment. The built menu is kept so onResume can
 * re-check battery-optimization exemptions after the user comes back from settings. onResume and
 * onPause maintain ActivityTracker.currentActivity, and onResume also runs a pending tracker
 * action once the tracker state allows it.
 */
package cn.lanvinia.proxyevery;

import state.ParsedAddress;

import tasks.IndexedRunnable;

import app.callbacks.BannerAdListener;
import app.callbacks.MainRunnable;

import ads.ActivityTracker;
import ads.AdsTask;
import ads.StartupQueue;

import app.ui.AppBridge;

import app.dialog.ContactDialog;
import app.dialog.RatingDialog;

import autostart.AutoStartScheduler;

import adconfig.AdLayoutMode;

import app.delegate.FeatureProvider;

import util.AppHelper;

import events.BusEvent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.ViewCompat;

import cn.lanvinia.proxyevery.core.CoreService;

import com.google.firebase.analytics.FirebaseAnalytics;

import tasks.ResultRunnable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {
    /**
     * Set by onCreateOptionsMenu and null until the menu is first built, so onResume skips its
     * menu refresh until then.
     */
    public Menu optionsMenu;
    public MainFragment mainFragment;
    public final AppBridge permissionHelper = new AppBridge(9);
    /**
     * Banner flags are set as soon as a load is queued, so repeated server-state events don't
     * queue the same slot again while the flag stays true.
     */
    public boolean topAdShown = false;
    public boolean bottomAdShown = false;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 8 continues. The service is started with a
        // bind command marked as user-initiated, and a start failure (startService can throw when
        // background starts are not allowed) is swallowed so the delayed follow-up still runs.
        if (requestCode == 8 && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("command", "|bind|");
            intent.putExtra("isFromUserAction", true);
            intent.setClass(this, CoreService.class);
            try {
                startService(intent);
            } catch (Exception ignore) {
            }
            // Hands the returned data to ResultRunnable one second later on the app-wide
            // main-thread handler.
            MainApp.mainHandler.postDelayed(new ResultRunnable(this, data, 20, false), 1000);

        }
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AutoStartScheduler.INSTANCE.enabled = false;
        // Paired with the unregister call in onDestroy, so this activity stops getting event callbacks once
        // destroyed.
        EventBus.getDefault().register(MainActivity.this);
        setContentView(R.layout.main_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, new FeatureProvider(9));

        mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment);

        setSupportActionBar(toolbar);
        // Two staged startup tasks: index 1 runs after 800 ms on the shared main handler, and
        // index 0 after 2000 ms on a Handler bound to this thread's looper, which is the main
        // thread here.
        MainApp.mainHandler.postDelayed(new MainRunnable(this, 1), 800);
        new Handler().postDelayed(new MainRunnable(this, 0), 2000);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem battery = menu.findItem(R.id.action_permission);
        if (battery != null) {
            // The item stays visible only while this app is still subject to battery optimization,
            // and hides once the app is exempted.
            boolean isIgnoring = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .isIgnoringBatteryOptimizations(getPackageName());
            battery.setVisible(!isIgnoring);
        }

        MenuItem vpnBattery = menu.findItem(R.id.action_vpn_battery_optimization);
        updateVpnMenuItem(vpnBattery);
        MenuItem notificationPermission = menu.findItem(R.id.action_notification_permission);
        if (notificationPermission != null) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so the item
            // is hidden on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationPermission.setVisible(true);
            } else {
                notificationPermission.setVisible(false);
            }
        }
        this.optionsMenu = menu;
        return true;
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(MainActivity.this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventServerStateChanged(BusEvent event) {
        if (event == null) return;
        // Event delivery can race with finishing, so ad loading into a dying activity is skipped.
        // Each load method returns at once if its placement is off or its flag is already set.
        if (!isFinishing() && !isDestroyed()) {
            loadBottomAd();
            loadTopAd();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_setting) {

            Intent intent = new Intent();
            intent.setClass(this, SettingActivity.class);
            startActivity(intent);
            return true;
        }
        // Sharing, privacy and the two help entries fall through to the superclass call at the
        // end, so they return its result rather than true.
        if (id == R.id.menu_app_share) {
            AppHelper.shareApp(this);
        } else if (id == R.id.menu_item_feedback) {
            new RatingDialog().show(getSupportFragmentManager(), "RatingDialog");
            FirebaseAnalytics.getInstance(this).logEvent("event_click_menu_feedback", null);
            return true;
        } else if (id == R.id.action_permission) {
            openBatteryOptimizationSettings(getPackageName());
            return true;
        } else if (id == R.id.action_vpn_battery_optimization) {
            // Same settings flow as for this app, but aimed at the plugin's package.
            openBatteryOptimizationSettings("com.github.exampleuser.tunnelshare");
            return true;
        } else if (id == R.id.action_notification_permission) {
            // The notification settings open only when the plugin is installed; otherwise a toast
            // explains why nothing happens.
            if (AppHelper.isPluginInstalled(this)) {
                AppBridge.openPackageNotificationSettings(this);
            } else {
                Toast.makeText(this, R.string.hint_no_vpn_installed, Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (id == R.id.action_notification_permission) {
            AppBridge.openPackageNotificationSettings(this);
            return true;
        } else if (id == R.id.menu_app_privacy) {
            AppHelper.openPrivacyPolicy(this);
        } else if (id == R.id.menu_how_help) {
            Intent intent = new Intent();
            intent.setClass(this, HowActivity.class);
            startActivity(intent);
        } else if (id == R.id.menu_contact_help) {
            new ContactDialog().show(getSupportFragmentManager(), "ContactDialog");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
        ActivityTracker tracker = ActivityTracker.INSTANCE;
        // Cleared only if it still points here, so a reference already set by another activity is
        // not lost.
        if (tracker.currentActivity == this) {
            tracker.currentActivity = null;
        }
    }


    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 14181 is the request code matched for the notification permission request. Only the
        // first POST_NOTIFICATIONS entry is checked: if notifications are still off after the
        // dialog, the system settings page opens, and either way the method returns there.
        if (requestCode == 14181 && permissions != null) {
            int length = permissions.length;
            for (int i = 0; i < length; i++) {
                if (TextUtils.equals(permissions[i], "android.permission.POST_NOTIFICATIONS")) {
                    if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                        AppBridge.openNotificationSettings(this);
                        return;
                    }
                    return;
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        ActivityTracker tracker = ActivityTracker.INSTANCE;
        tracker.currentActivity = this;

        IndexedRunnable pending = tracker.pendingAction;
        if (pending != null) {
            ParsedAddress stateData = tracker.state;
            // The pending action waits until the tracker state has kind 1. It then runs once and
            // is cleared; otherwise it stays queued for a later resume.
            if (stateData != null && stateData.kind == 1) {
                pending.run();
                tracker.pendingAction = null;
            }
        }

        // Exemptions are re-checked on every return, since the user may have changed them in the
        // settings opened from this menu.
        if (optionsMenu != null) {
            MenuItem battery = optionsMenu.findItem(R.id.action_permission);
            if (battery != null) {
                boolean isIgnoring = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                        .isIgnoringBatteryOptimizations(getPackageName());
                battery.setVisible(!isIgnoring);
            }
            MenuItem vpnBattery = optionsMenu.findItem(R.id.action_vpn_battery_optimization);
            updateVpnMenuItem(vpnBattery);
        }
    }

    /**
     * Open power settings
     */
    public final void openBatteryOptimizationSettings(String packageName) {
        boolean isIgnoring = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .isIgnoringBatteryOptimizations(packageName);

        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

        // When the package is not yet exempt, the package: URI makes the system show the per-app
        // exemption prompt, and a launch failure is only logged.
        if (!isIgnoring) {
            // Go to system direct authorization window
            intent.setData(Uri.parse("package:" + packageName));
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Only open the screen when some activity can handle the intent
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                startActivity(intent);
            }
        }
    }

    public final void updateVpnMenuItem(MenuItem vpnBattery) {
        // The plugin item shows only when the plugin is installed and still under battery
        // optimization.
        if (AppHelper.isPluginInstalled(this)) {
            boolean vpnIgnoring = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .isIgnoringBatteryOptimizations("com.github.exampleuser.tunnelshare");
            vpnBattery.setVisible(!vpnIgnoring);
        } else {
            vpnBattery.setVisible(false);
        }
    }

    /**
     * Load top ad
     */
    public final void loadTopAd() {
        // Placement 1 or 3 enables the top banner; loadBottomAd accepts 2 or 3, so placement 3
        // shows both.
        if (AdLayoutMode.getPlacement() != 1 && AdLayoutMode.getPlacement() != 3) return;
        if (mainFragment != null && mainFragment.isAdded()) {
            FrameLayout topContainer = mainFragment.topAdContainer;
            if (topContainer != null && !topAdShown) {
                // The flag is set before queuing, and StartupQueue.runWhenReady decides when the
                // AdsTask actually runs, with listener index 0 for the top slot.
                topAdShown = true;
                String adId = "ca-app-pub-0000000000000000/0000000000";
                BannerAdListener callbacks = new BannerAdListener(this, 0);
                AdsTask taskRunnable = new AdsTask(this, adId, callbacks, topContainer, 0);
                StartupQueue.runWhenReady(this, taskRunnable);
            }
        }
    }

    /**
     * Load the bottom ad
     */
    public final void loadBottomAd() {
        if (AdLayoutMode.getPlacement() != 2 && AdLayoutMode.getPlacement() != 3) return;
        FrameLayout bottomContainer;
        if (mainFragment != null && mainFragment.isAdded()) {
            bottomContainer = mainFragment.bottomAdContainer;

            // Mirrors loadTopAd, using the bottom container and listener index 1.
            if (bottomContainer != null && !bottomAdShown) {
                bottomAdShown = true;
                String adId = "ca-app-pub-0000000000000000/0000000000";
                BannerAdListener callbacks = new BannerAdListener(this, 1);
                // trigger ad loading task
                AdsTask taskRunnable = new AdsTask(this, adId, callbacks, bottomContainer, 0);
                StartupQueue.runWhenReady(this, taskRunnable);
            }
        }
    }
}
