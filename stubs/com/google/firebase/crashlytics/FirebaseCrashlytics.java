/*
 * Stand-in for Firebase Crashlytics, which no registry here serves: a recorded exception is
 * written to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable e) {
        Log.e("FirebaseCrashlytics", "recorded exception", e);
    }
}
