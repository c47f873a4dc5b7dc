/*
 * Looks up the tunnel plugin by its fixed package name and opens outside screens: the store page
 * for the plugin or this app, web pages, a share chooser, settings screens and a mail composer.
 * Every screen goes through start, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an
 * Activity and turns any launch failure into false. openStorePage tries the store app's market
 * link first and the web store page only when that launch fails.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import cn.lanvinia.proxyevery.R;

/**
 * The tunnel plugin's presence and the screens' outside links (store, mail, settings, web).
 */
public final class AppHelper {
    public static final String PLUGIN_PACKAGE = "com.github.exampleuser.tunnelshare";

    /** The installed tunnel plugin, or null. */
    public static PackageInfo getPackageInfo(Context context) {
        // Any lookup failure, including NameNotFoundException for a package that is not installed,
        // yields null, which isPluginInstalled reads as absent.
        try {
            return context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isPluginInstalled(Context context) {
        return getPackageInfo(context) != null;
    }

    public static void openInstallPage(Context context) {
        openStorePage(context, PLUGIN_PACKAGE);
    }

    public static void openStoreRating(Context context) {
        openStorePage(context, context.getPackageName());
    }

    static void openStorePage(Context context, String packageName) {
        // openUrl returns false when no activity takes the market scheme, for example on a device
        // without the store app; only then is the https page tried.
        if (!openUrl(context, "market://details?id=" + packageName)) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openInfoPage(Context context) {
        openUrl(context, "https://docs.example/help/free-connection");
    }

    public static void openPrivacyPolicy(Activity activity) {
        openUrl(activity, "https://docs.example/privacy");
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        start(activity, Intent.createChooser(intent, null));
    }

    public static void openAppSettings(Activity activity) {
        start(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    public static void openFallbackSettings(Activity activity) {
        start(activity, new Intent(Settings.ACTION_SETTINGS));
    }

    public static boolean openUrl(Context context, String url) {
        return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** False when no mail app takes the message. */
    public static boolean sendEmail(Context context, String address, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, subject);
        return start(context, intent);
    }

    static boolean start(Context context, Intent intent) {
        // Starting an activity from a non-Activity context, such as the application or a service,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
