/*
 * Click handler for HowActivity in which action chooses the response. Action 0 finishes the
 * activity and 1 opens the app's settings through AppHelper. Action 2 tries to open a
 * maker-specific autostart or permission screen, and any other value opens a help page and logs an
 * analytics event. For action 2 the branch comes from a case-insensitive match on
 * Build.MANUFACTURER, each failed startActivity falls to the next candidate screen, and
 * AppHelper.openFallbackSettings is the last resort.
 */
package app.callbacks;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import util.AppHelper;

import cn.lanvinia.proxyevery.HowActivity;
import cn.lanvinia.proxyevery.R;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class HowClickListener implements View.OnClickListener {
	public final int action;
	public final HowActivity activity;

	/**
	 * action is read on every click; any value other than 0, 1 or 2 takes the default branch.
	 */
	public HowClickListener(HowActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		HowActivity activity = this.activity;
		switch (action) {
			case 0: {
				activity.finish();
				break;
			}
			case 1: {
				AppHelper.openAppSettings(activity);
				break;
			}
			case 2: {
				Intent intent;
				// An unmatched manufacturer skips every attempt and goes straight to the fallback
				// at the end of this case.
				String manufacturer = Build.MANUFACTURER;
				if (manufacturer.equalsIgnoreCase("Xiaomi")) {
					intent = new Intent();
					try {
						// Only this first attempt adds FLAG_ACTIVITY_NEW_TASK; the second and
						// third attempts build fresh Intents without it.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
						// startActivity throws ActivityNotFoundException when the component does
						// not exist, and that exception is what moves control to the next try
						// block.
						activity.startActivity(intent);
					} catch (Exception e) {
						try {
							intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
							intent.setClassName("com.miui.securitycenter",
									"com.miui.permcenter.permissions.PermissionsEditorActivity");
							intent.putExtra("extra_pkgname", activity.getPackageName());
							activity.startActivity(intent);
						} catch (Exception e1) {
							try {
								intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
								intent.setClassName("com.miui.securitycenter",
										"com.miui.permcenter.permissions.AppPermissionsEditorActivity");
								intent.putExtra("extra_pkgname", activity.getPackageName());
								activity.startActivity(intent);
							} catch (Exception e2) {
								AppHelper.openFallbackSettings(activity);
							}
						}
					}
				}// 三星
				else if (manufacturer.equalsIgnoreCase("samsung")) {
					intent = new Intent();
					try {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// unflattenFromString takes "package/class", and a class part starting
						// with a dot is resolved against the package.
						intent.setComponent(ComponentName.unflattenFromString("com.samsung.android.sm/.app.dashboard.SmartManagerDashBoardActivity"));
						activity.startActivity(intent);
					} catch (Exception e) {
						try {
							// The retry reuses the same Intent, so it keeps the NEW_TASK flag and
							// swaps only the component.
							intent.setComponent(new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity"));
							activity.startActivity(intent);
						} catch (Exception ex) {
							AppHelper.openFallbackSettings(activity);
						}
					}
				}// 华为
				else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
					// The screen is chosen by API level: 29 and up gets one, 28 another, 26 and 27
					// a third, and below 26 the same screen as 28. For example, SDK 27 fails both
					// the 29 and 28 checks and matches >= 26.
					int sdk = Build.VERSION.SDK_INT;
					try {
						intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (sdk >= 29) {
							intent.setComponent(ComponentName.unflattenFromString("com.huawei.systemmanager/com.huawei.systemmanager.mainscreen.MainScreenActivity"));
						} else if (sdk >= 28) {
							intent.setComponent(ComponentName.unflattenFromString("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity"));
						} else if (sdk >= 26) {
							intent.setComponent(ComponentName.unflattenFromString("com.huawei.systemmanager/.appcontrol.activity.StartupAppControlActivity"));
						} else {
							intent.setComponent(ComponentName.unflattenFromString("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity"));
						}
						activity.startActivity(intent);
					} catch (Exception e) {
						// This branch makes a single attempt before the fallback.
						AppHelper.openFallbackSettings(activity);
					}
				}
				// vivo
				else if (manufacturer.equalsIgnoreCase("vivo")) {
					try {
						String model = Build.MODEL;
						// A model containing the first marker but not its longer variant, or
						// containing the second marker, opens the tab screen with tabId "1"; every
						// other model opens the detail screen with an action set.
						if ((model.contains("Y85") && !model.contains("Y85A"))
								|| model.contains("vivo Y53L")) {
							// This branch adds no NEW_TASK flag, which starting from an Activity
							// context does not require.
							intent = new Intent();
							intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity");
							intent.putExtra("packagename", activity.getPackageName());
							intent.putExtra("tabId", "1");
							activity.startActivity(intent);
						} else {
							intent = new Intent();
							intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");
							intent.setAction("secure.intent.action.softPermissionDetail");
							intent.putExtra("packagename", activity.getPackageName());
							activity.startActivity(intent);
						}
					} catch (Exception e) {
						AppHelper.openFallbackSettings(activity);
					}
				}
				// OPPO
				else if (manufacturer.equalsIgnoreCase("OPPO")) {
					intent = new Intent();
					try {
						// setFlags replaces all existing flags rather than adding to them.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("packageName", "cn.lanvinia.proxyevery");
						intent.setComponent(new ComponentName("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity"));
						activity.startActivity(intent);
					} catch (Exception e) {
						try {
							// The second attempt reuses the same Intent, so the packageName extra
							// from the first attempt is still attached alongside the new extras.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("pkg_name", activity.getPackageName());
							intent.putExtra("app_name", activity.getString(R.string.app_name));
							intent.putExtra("class_name", "com.welab.notificationdemo.MainActivity");
							intent.setComponent(new ComponentName("com.coloros.notificationmanager",
									"com.coloros.notificationmanager.AppDetailPreferenceActivity")
							);
							activity.startActivity(intent);
						} catch (Exception e1) {
							AppHelper.openFallbackSettings(activity);
						}
					}
				}
				// Meizu
				else if (manufacturer.equalsIgnoreCase("Meizu")) {
					intent = new Intent();
					try {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setComponent(ComponentName.unflattenFromString("com.meizu.safe/.permission.SmartBGActivity"));
						activity.startActivity(intent);
					} catch (Exception e) {
						try {
							// This retry reuses the Intent and its flag and changes only the
							// component.
							intent.setComponent(ComponentName.unflattenFromString("com.meizu.safe/.permission.PermissionMainActivity"));
							activity.startActivity(intent);
						} catch (Exception e1) {
							AppHelper.openFallbackSettings(activity);
						}
					}
				} else {
					// Reached only when no manufacturer above matched.
					AppHelper.openFallbackSettings(activity);
				}
				break;
			}
			default: {
				// The help page is opened before the event is logged, and the event carries no
				// parameters.
				AppHelper.openUrl(activity, "https://docs.example/help/android-setup");
				FirebaseAnalytics.getInstance(activity).logEvent("event_click_how_jump_ss_setting", null);
				break;
			}
		}
	}
}
