package adconfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;

/**
 * The ad settings. config is the stored JSON key_ad_show_param (MainApp loads it,
 * ConfigUpdateListener renews it when Remote Config completes) and parameter its "parameter"
 * object. Without them no ad shows.
 */
public final class AdLayoutMode {
    public static JSONObject config;
    public static JSONObject parameter;
    public static FirebaseRemoteConfig remoteConfig;

    /**
     * @return the main screen's banners: 1 top, 2 bottom, 3 both, else none
     */
    public static int getPlacement() {
        return config == null ? 0 : config.optInt("banner_placement");
    }

    /**
     * @return the full-screen ads: 1 interstitial (AdManager), 2 native ad on the splash screen,
     * 3 app-open ad on the splash screen, else none
     */
    public static int getInterstitialMode() {
        return config == null ? 0 : config.optInt("interstitial_mode");
    }

    /**
     * @return whether native ads show in the main screen's list
     */
    public static boolean isNativeEnabled() {
        return config != null && config.optBoolean("main_native_ad");
    }
}
