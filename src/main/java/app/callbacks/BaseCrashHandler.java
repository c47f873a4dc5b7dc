/*
 * Uncaught-exception handler that sorts a crash by its exception and stack trace text, then picks
 * one outcome: the subclass hook, an immediate process kill, delegation to the handler it
 * replaced, or a Crashlytics record followed by a kill. previousHandler must be set before
 * installation for delegation to happen.
 */
package app.callbacks;

import android.os.Process;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class BaseCrashHandler implements Thread.UncaughtExceptionHandler {
    public Thread.UncaughtExceptionHandler previousHandler;

    public abstract void onFatalCrash();

    @Override
    public final void uncaughtException(Thread thread, Throwable exception) {
        String stackTrace = Log.getStackTraceString(exception);
        // Out-of-memory crashes are handed to the subclass.
        if ((exception instanceof OutOfMemoryError) || (stackTrace != null && stackTrace.contains("java.lang.OutOfMemoryError"))) {
            onFatalCrash();
        } else if (stackTrace != null && stackTrace.contains("java.lang.RuntimeException")
                && stackTrace.contains("android.os.DeadSystemException")) {
            // A RuntimeException trace that also names DeadSystemException ends the process at
            // once, skipping both the previous handler and Crashlytics.
            Process.killProcess(Process.myPid());
        } else if (previousHandler != null) {
            previousHandler.uncaughtException(thread, exception);
        } else {
            // No previous handler: record the exception with Crashlytics, then exit.
            FirebaseCrashlytics.getInstance().recordException(exception);
            Process.killProcess(Process.myPid());
        }
    }
}
