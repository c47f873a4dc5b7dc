package config;

import adconfig.AdLayoutMode;

import app.callbacks.AppInitRunnable;

import cn.lanvinia.proxyevery.MainApp;

import prefs.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs when the Remote Config fetch completes. Remote ad settings (ad_show_param) that hold
 * anything replace the stored ones (key_ad_show_param); AdLayoutMode then takes the stored ones,
 * and a BusEvent tells the app.
 */
public final class ConfigUpdateListener implements Runnable {
    public final MainApp app;

    public ConfigUpdateListener(MainApp app) {
        this.app = app;
    }

    @Override
    public final void run() {
        try {
            String remote = AdLayoutMode.remoteConfig.getString("ad_show_param");
            if (remote.length() > 0 && new JSONObject(remote).length() > 0) {
                PreferenceHelper.putString(app, "key_ad_show_param", remote);
            }
            AdLayoutMode.config = new JSONObject(PreferenceHelper.getString(app, "key_ad_show_param", "{}"));
            AdLayoutMode.parameter = AdLayoutMode.config.optJSONObject("parameter");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MainApp.mainHandler.post(new AppInitRunnable(4));
    }
}
