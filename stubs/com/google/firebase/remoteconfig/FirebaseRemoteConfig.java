/*
 * Stand-in for Firebase Remote Config, which no registry here serves. With no server it serves
 * the defaults it was given, and a fetch completes on the main thread with nothing new.
 */
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setDefaultsAsync(Map<String, String> defaults) {
        this.defaults.putAll(defaults);
    }

    public String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    public void fetchAndActivate(Runnable onComplete) {
        new Handler(Looper.getMainLooper()).post(onComplete);
    }
}
