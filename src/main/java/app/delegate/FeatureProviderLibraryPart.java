// Library members that R8 merged into FeatureProvider (Play ads, measurement, Firebase, dynamite,
// datatransport, Crashlytics): reached by nothing in the app, kept out of the build.
package app.delegate;

import C1.u_2;

import I1.o_2;

import M.s_2;
import M.y0_2;

import M1.F_2;
import M1.O_2;

import O2.n_2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieManager;

import com.google.android.gms.internal.ads.Lp;
import com.google.android.gms.internal.ads.Q8;
import com.google.android.gms.internal.ads.rh;
import com.google.android.gms.internal.ads.xh;
import com.google.android.gms.internal.measurement.c1_2;
import com.google.android.gms.internal.measurement.e1_2;
import com.google.android.gms.internal.measurement.i1_2;
import com.google.android.gms.internal.measurement.j1_2;
import com.google.android.gms.internal.measurement.l1_2;
import com.google.android.gms.internal.measurement.p1_2;
import com.google.android.gms.internal.measurement.q1_2;
import com.google.android.gms.internal.measurement.r1_2;
import com.google.android.gms.internal.measurement.s1_2;
import com.google.android.gms.internal.measurement.t1_2;
import com.google.android.gms.internal.measurement.u1_2;
import com.google.firebase.analytics.connector.internal.AnalyticsConnectorRegistrar;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import k.x_2;

import o3.q_2;

import org.json.JSONObject;

import w2.H_2;

/**
 * Several methods branch on type, which is fixed at construction; the static instances pin types
 * 18 and 24 to 29, and getInstance uses type 0.
 */
public class FeatureProviderLibraryPart {
    public static FeatureProvider instance;

    public final int type;

    public static final FeatureProvider booleanFlagInstance = new FeatureProvider(24);
    public static final FeatureProvider secondBooleanFlagInstance = new FeatureProvider(25);
    public static final FeatureProvider campaignParamsInstance = new FeatureProvider(26);
    public static final FeatureProvider campaignStringInstance = new FeatureProvider(27);
    public static final FeatureProvider uploadLimitInstance = new FeatureProvider(28);
    public static final FeatureProvider storeLimitInstance = new FeatureProvider(29);
    public static FeatureProvider fallbackInstance;
    public static final FeatureProvider schedulerInstance = new FeatureProvider(18);

    /**
     * Calling getClass() on each argument throws NullPointerException if either is null, so both
     * must be non-null.
     */
    public FeatureProvider(H2.c_2 instantiator0, H2.c_2 instantiator1) {
        this.type = 4;
        instantiator0.getClass();
        instantiator1.getClass();
        if (!(0.0f <= 0.0f)) {
            throw new IllegalArgumentException();
        }
    }

    public static C3.c_2 buildDefaultConfig(U2.e_2 timeSource) {
        C3.b_2 constants = new C3.b_2(8, 0);
        u_2 frequencies = new u_2(true, false, false);
        return new C3.c_2(
                System.currentTimeMillis() + 3600000, // 1 hora no futuro
                constants,
                frequencies,
                10.0d,
                1.2d,
                60
        );
    }

    /**
     * The instance is created lazily with type 0, and synchronization makes concurrent first calls
     * share it. It is separate from the static typed instances.
     */
    public static synchronized FeatureProvider getInstance() {
        if (instance == null) {
            instance = new FeatureProvider(0);
        }
        return instance;
    }

    @Override
    public n_2 g(Context context, String name, o2.b_2 provider) {
        n_2 info = new n_2();
        info.a = provider.e(context, name);
        info.b = provider.d(context, name, true);
        int i = info.a;
        // 0 quando ambas as versões são 0; senão 1 se a remota for maior, -1 caso contrário
        if (i != 0 || info.b != 0) {
            // Equal non-zero versions, for example 4 and 4, also give -1. Only both being zero
            // gives 0.
            i = i < info.b ? 1 : -1;
        }
        info.c = i;
        return info;
    }

    @Override
    public Object get() {
        // Type 21 builds a new single-thread executor on each call. All other types build the
        // priority configuration.
        switch (this.type) {
            case 21:
                return new P0.b_2(3, Executors.newSingleThreadExecutor());
            default:
                U2.e_2 timeSource = new U2.e_2(1);
                HashMap configs = new HashMap<>();
                o1.c_2 defaultPriority = o1.c_2.DEFAULT;
                Set defaultFlags = Collections.emptySet();
                if (defaultFlags == null) {
                    throw new NullPointerException("Null flags");
                }
                configs.put(defaultPriority, new x1.b_2(30000L, 86400000L, defaultFlags));
                o1.c_2 highestPriority = o1.c_2.HIGHEST;
                Set highestFlags = Collections.emptySet();
                if (highestFlags == null) {
                    throw new NullPointerException("Null flags");
                }
                configs.put(highestPriority, new x1.b_2(1000L, 86400000L, highestFlags));
                o1.c_2 veryLowPriority = o1.c_2.VERY_LOW;
                if ((Set) Collections.emptySet() == null) {
                    throw new NullPointerException("Null flags");
                }
                // VERY_LOW uses 86400000 for both values and is the only entry whose flag set is
                // non-empty, holding just DEVICE_IDLE.
                x1.d[] veryLowFlagValues = {x1.d.DEVICE_IDLE};
                Set veryLowFlags = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(veryLowFlagValues)));
                if (veryLowFlags == null) {
                    throw new NullPointerException("Null flags");
                }
                configs.put(veryLowPriority, new x1.b_2(86400000L, 86400000L, veryLowFlags));
                // Every priority constant needs an entry in configs. A priority added without a
                // matching put makes get() throw IllegalStateException.
                if (configs.keySet().size() < o1.c_2.values().length) {
                    throw new IllegalStateException("Not all priorities have been configured");
                }
                new HashMap<>();
                return new x1.a_2(timeSource, configs);
        }
    }

    @Override
    public t0.b_2 b(F_2 config) {
        // The fields of config are cast to Context, String and C.d. Other runtime types throw
        // ClassCastException.
        return new u0.g((Context) config.v, (String) config.t, (C.d) config.u, config.b, config.f);
    }

    @Override
    public boolean h(k.l_2 language) {
        return false;
    }

    @Override
    public void c(k.l_2 language, boolean enabled) {
    }

    @Override
    public Object f(q_2 container) {
        return AnalyticsConnectorRegistrar.zza(container);
    }

    @Override
    public int d(Context context, String moduleId, boolean loadIfNotFound) {
        return o2.d.d(context, moduleId, loadIfNotFound);
    }

    @Override
    public int e(Context context, String moduleId) {
        return o2.d.a(context, moduleId);
    }

    public static CookieManager getCookieManager() {
        o_2 registry = o_2.C;
        O_2 utilities = registry.c;
        int myUid = android.os.Process.myUid();
        // Processes running as root (uid 0) or the system user (uid 1000) get null without
        // touching CookieManager, so callers must handle a null result.
        if (myUid == 0 || myUid == 1000) {
            return null;
        }
        // Any Throwable is caught here, not only exceptions. A failure is logged and reported,
        // then ends as null instead of propagating.
        try {
            return CookieManager.getInstance();
        } catch (Throwable e) {
            N1.k_2.f("Failed to obtain CookieManager.", e);
            registry.h.g("ApiLevelUtil.getCookieManager", e);
            return null;
        }
    }

    @Override
    public Object a() {
        // Types 24 to 28 each read one value. Every other type, including 29, falls to the default
        // branch.
        switch (this.type) {
            case 24: {
                j1_2 flags = (j1_2) i1_2.f.b.b;
                return new Boolean(((Boolean) l1_2.a.get()).booleanValue());
            }
            case 25: {
                t1_2 flags = (t1_2) s1_2.f.b.b;
                return new Boolean(((Boolean) u1_2.a.get()).booleanValue());
            }
            case 26: {
                List list = H_2.a;
                c1_2.f.get();
                return (String) e1_2.a.i("measurement.gbraid_campaign.campaign_params_triggering_info_update", "gclid,gbraid,gad_campaignid", 4).get();
            }
            case 27: {
                List list = H_2.a;
                q1_2 flags = (q1_2) p1_2.f.b.b;
                return (String) r1_2.b.get();
            }
            case 28: {
                List list = H_2.a;
                c1_2.f.get();
                // The Long is narrowed to int, so values outside the int range wrap instead of
                // failing.
                return (int) ((Long) e1_2.a.f(72, 50000L, "measurement.upload.max_public_events_per_day").get()).longValue();
            }
            default: {
                List list = H_2.a;
                c1_2.f.get();
                return (int) ((Long) e1_2.a.f(20, 100000L, "measurement.store.max_stored_events_per_app").get()).longValue();
            }
        }
    }

    public xh createAdOverlay(rh adActivity, Q8 intent, boolean z, Lp lp) {
        return new xh(adActivity, intent, z, lp);
    }

    public boolean handleConfigChange(Activity activity, Configuration newConfig) {
        return false;
    }

    public int getNetworkClass(Context context, TelephonyManager telephonyManager) {
        return 3;
    }

    public void prepare(Context context) {
    }

    public boolean isSupported(Context context) {
        return false;
    }

    public int getRingerMode(AudioManager audioManager) {
        return 0;
    }

    public Intent createNotificationSettingsIntent(Activity activity) {
        Intent intent = new Intent();
        // The package name and uid come from the given activity, so the settings screen opens for
        // that activity's app.
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("app_package", activity.getPackageName());
        intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        return intent;
    }

    public void onActivityReady(Activity activity) {
    }

    public int getNetworkType(Context context) {
        return ((TelephonyManager) context.getSystemService("phone")).getNetworkType();
    }

    @Override
    public C3.c_2 j(U2.e_2 timeSource, JSONObject json) {
        return buildDefaultConfig(timeSource);
    }

    @Override
    public StackTraceElement[] i(StackTraceElement[] elements) {
        // Traces of up to 1024 frames come back as the same array. Longer ones keep the first 512
        // and last 512 frames and drop the middle. For example, 3000 frames keep indices 0 to 511
        // and 2488 to 2999.
        if (elements.length <= 1024) {
            return elements;
        }
        StackTraceElement[] trimmed = new StackTraceElement[1024];
        System.arraycopy(elements, 0, trimmed, 0, 512);
        System.arraycopy(elements, elements.length - 512, trimmed, 512, 512);
        return trimmed;
    }
}
