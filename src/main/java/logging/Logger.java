/*
 * Formats printf-style arguments with String.format and writes the result to logcat, at info level
 * for log and debug level for debug.
 */
package logging;

import android.util.Log;

/**
 * The app's log lines, under one tag.
 */
public final class Logger {
    public static final String TAG = "ProxyEvery";

    public static void log(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
