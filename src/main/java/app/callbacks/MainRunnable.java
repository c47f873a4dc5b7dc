/*
 * Deferred prompts for MainActivity, each skipped once the activity is destroyed or finishing.
 * Action 0 shows NotificationPermissionDialog while notifications are disabled for the app. Any
 * other action shows RatingDialog at most once, remembered under the preference
 * key_has_SHOW_review.
 */
package app.callbacks;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import prefs.PreferenceHelper;

import app.dialog.NotificationPermissionDialog;
import app.dialog.RatingDialog;

import cn.lanvinia.proxyevery.MainActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.core.app.NotificationManagerCompat;

public final class MainRunnable implements Runnable {
	public final int action;
	public final MainActivity activity;

	public MainRunnable(MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void run() {
		MainActivity activity = this.activity;
		switch (action) {
			case 0: {
				if (!activity.isDestroyed() && !activity.isFinishing()) {
					boolean enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
					if (!enabled) {
						try {
							// A failed show is printed and swallowed, and nothing is recorded, so
							// the check repeats on the next run.
							new NotificationPermissionDialog().show(activity.getSupportFragmentManager(), "NotificationOpenDialog");
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
				break;
			}
			default: {
				if (!activity.isDestroyed() && !activity.isFinishing()) {
					boolean showed = PreferenceHelper.getBoolean(activity, "key_has_SHOW_review", false);
					if (!showed) {
						PackageManager packageManager = activity.getPackageManager();
						try {
							// If getPackageInfo throws, the empty catch skips the rating prompt
							// without storing anything.
							PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
							// All three conditions must hold: a positive install time, no update
							// since install, and enough elapsed time. The long difference is
							// widened to float for the comparison, so 200,000,000 ms passes while
							// 100,000,000 ms does not.
							long firstInstallTime = packageInfo.firstInstallTime;
							// 安装超过两天且从未更新过时才显示评分
							if (firstInstallTime > 0L && firstInstallTime == packageInfo.lastUpdateTime
									&& System.currentTimeMillis() - packageInfo.firstInstallTime > 1.728E08F) {
								new RatingDialog().show(activity.getSupportFragmentManager(), "RatingDialog");
								FirebaseAnalytics.getInstance(activity).logEvent("event_rating_show", null);
								// The flag is stored only after the dialog is shown, so unmet
								// conditions leave it false and the check runs again next time.
								PreferenceHelper.putBoolean(activity, "key_has_SHOW_review", true);
							}
						} catch (Exception e1) {
						}
					}
				}
				break;
			}
		}
	}
}
