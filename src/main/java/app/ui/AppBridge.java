/*
 * Opens Android settings screens for notification permissions and doubles as a Netty
 * InternalLogger that throws away every message. The two static helpers each build an implicit
 * settings Intent, try to start it from the given activity, and on any exception print the stack
 * trace and retry with the application details screen for the same package. The logger side keeps
 * no state beyond the final kind value, and none of its methods read it.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;

import cn.lanvinia.proxyevery.MainActivity;

import io.netty.util.internal.logging.InternalLogLevel;
import io.netty.util.internal.logging.InternalLogger;

/**
 * One instance per kind. Every InternalLogger method is a no-op that reports itself disabled.
 */
public class AppBridge implements InternalLogger {
    /**
     * Set once by the constructor; the name and logging methods below return the same results
     * whatever its value.
     */
    public final int kind;

    public AppBridge(int kind) {
        this.kind = kind;
    }

    /**
     * Targets the calling app itself, using the activity's package name and uid. If no settings
     * activity handles the notification action, startActivity throws and the catch opens the app
     * details page instead.
     */
    public static void openNotificationSettings(MainActivity mainActivity) {
        try {
            Intent intent = new Intent();
            // Launches the settings screen as its own task instead of stacking it in this
            // activity's back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName());
            intent.putExtra("android.provider.extra.CHANNEL_ID", mainActivity.getApplicationInfo().uid);
            // Repeats the package and uid under the plain keys as well as the android.provider
            // keys, so the settings screen finds the values under either key form.
            intent.putExtra("app_package", mainActivity.getPackageName());
            intent.putExtra("app_uid", mainActivity.getApplicationInfo().uid);
            mainActivity.startActivity(intent);
        } catch (Exception e) {
            // Any exception from the first launch reaches here, including the case where no
            // activity resolves the intent.
            e.printStackTrace();
            Intent fallback = new Intent();
            fallback.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fallback.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            // Uri.fromParts with scheme "package" yields a URI of the form package:name, which the
            // details action needs to pick the app.
            fallback.setData(Uri.fromParts("package", mainActivity.getPackageName(), null));
            mainActivity.startActivity(fallback);
        }
    }

    /**
     * Same flow as openNotificationSettings but for a fixed package name instead of the caller's,
     * so no uid extras are added. Both launches are guarded, so an exception from either
     * startActivity call is printed and never reaches the caller.
     */
    public static void openPackageNotificationSettings(MainActivity mainActivity) {
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", "com.github.exampleuser.tunnelshare");
            intent.putExtra("app_package", "com.github.exampleuser.tunnelshare");
            mainActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent fallback = new Intent();
            fallback.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fallback.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            fallback.setData(Uri.fromParts("package", "com.github.exampleuser.tunnelshare", null));
            // The fallback launch is also wrapped, so a device with neither screen only prints the
            // stack trace.
            try {
                mainActivity.startActivity(fallback);
            } catch (Exception inner) {
                inner.printStackTrace();
            }
        }
    }

    /**
     * Returns the same fixed name for every instance, whatever its kind.
     */
    @Override
    public String name() {
        return "APSLogger";
    }

    @Override
    public void debug(String str) {
    }

    @Override
    public void error(String str) {
    }

    @Override
    public void info(String str) {
    }

    @Override
    public void trace(String str) {
    }

    /**
     * Each isXxxEnabled check, including isEnabled for any level, returns false, so Netty code
     * that checks before logging skips building its messages.
     */
    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(InternalLogLevel level) {
        return false;
    }

    @Override
    public boolean isErrorEnabled() {
        return false;
    }

    @Override
    public boolean isInfoEnabled() {
        return false;
    }

    @Override
    public boolean isTraceEnabled() {
        return false;
    }

    @Override
    public boolean isWarnEnabled() {
        return false;
    }

    /**
     * The log overloads ignore the level and discard the message, just like the per-level methods.
     */
    @Override
    public void log(InternalLogLevel level, String str) {
    }

    @Override
    public void warn(String str) {
    }

    @Override
    public void debug(String str, Object arg) {
    }

    @Override
    public void error(String str, Object arg) {
    }

    @Override
    public void info(String str, Object arg) {
    }

    @Override
    public void log(InternalLogLevel level, String str, Object arg) {
    }

    @Override
    public void trace(String str, Object arg) {
    }

    @Override
    public void warn(String str, Object arg) {
    }

    @Override
    public void debug(String str, Object arg, Object arg2) {
    }

    @Override
    public void error(String str, Object arg, Object arg2) {
    }

    @Override
    public void info(String str, Object arg, Object arg2) {
    }

    @Override
    public void log(InternalLogLevel level, String str, Object arg, Object arg2) {
    }

    @Override
    public void trace(String str, Object arg, Object arg2) {
    }

    @Override
    public void warn(String str, Object... arguments) {
    }

    @Override
    public void debug(String str, Object... arguments) {
    }

    @Override
    public void error(String str, Object... arguments) {
    }

    @Override
    public void info(String str, Object... arguments) {
    }

    @Override
    public void log(InternalLogLevel level, String str, Object... arguments) {
    }

    @Override
    public void trace(String str, Object... arguments) {
    }

    @Override
    public void warn(String str, Object arg, Object arg2) {
    }

    @Override
    public void debug(String str, Throwable th) {
    }

    @Override
    public void error(String str, Throwable th) {
    }

    @Override
    public void info(String str, Throwable th) {
    }

    @Override
    public void log(InternalLogLevel level, String str, Throwable th) {
    }

    @Override
    public void trace(String str, Throwable th) {
    }

    @Override
    public void warn(String str, Throwable th) {
    }

    @Override
    public void debug(Throwable th) {
    }

    @Override
    public void error(Throwable th) {
    }

    @Override
    public void info(Throwable th) {
    }

    @Override
    public void log(InternalLogLevel level, Throwable th) {
    }

    @Override
    public void trace(Throwable th) {
    }

    @Override
    public void warn(Throwable th) {
    }
}
