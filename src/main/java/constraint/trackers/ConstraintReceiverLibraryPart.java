// Library receivers that R8 merged into ConstraintReceiver (WorkManager constraint tracker, Google
// Mobile Ads and measurement): reached by nothing in the app, kept out of the build.
package constraint.trackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;

import broadcast.ReceiverRegistry;
import broadcast.ScreenStateMonitor;

import cn.lanvinia.proxyevery.MainActivity;
import cn.lanvinia.proxyevery.MainFragment;
import cn.lanvinia.proxyevery.core.CoreService;

import com.google.android.gms.internal.ads.EO;
import com.google.android.gms.internal.ads.M6;
import com.google.android.gms.internal.ads.Oj;
import com.google.android.gms.internal.ads.Ro;
import com.google.android.gms.internal.ads.Rs;
import com.google.android.gms.internal.ads.Rv;
import com.google.android.gms.internal.ads.Sq;
import com.google.android.gms.internal.ads.g8;
import com.google.android.gms.internal.ads.na;
import com.google.android.gms.internal.ads.qe;
import com.google.android.gms.internal.ads.t7;
import com.google.android.gms.internal.measurement.R1_2;

import measurement.AnalyticsCore;
import measurement.AnalyticsFlags;
import measurement.AnalyticsLogger;
import measurement.AnalyticsScheduler;

import monitor.ReceiverCallback;

import runnables.MeasurementTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * Passes each broadcast to one target object, chosen by type. Each constructor sets type and
 * target as a pair, so the cast in each branch matches what that constructor stored. The
 * AnalyticsCore constructor's type 12 has no case of its own and is handled by the default branch,
 * as is any other unlisted value.
 */
public final class ConstraintReceiverLibraryPart extends BroadcastReceiver {

    /**
     * Fixed by the constructor; it selects the branch in onReceive.
     */
    public final int type;
    /**
     * The object the selected branch casts and acts on; its class follows from type.
     */
    public final Object target;

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (type) {
            case 0: {
                // The whole intent is handed on, whatever its action.
                BroadcastReceiverTracker broadcastReceiverTracker = (BroadcastReceiverTracker) target;
                broadcastReceiverTracker.onIntentReceived(intent);
                return;
            }
            case 1: {
                ReceiverRegistry registry = (ReceiverRegistry) target;
                // The registry's lock is held while matches are collected and while they run, so
                // the map cannot change during the fan-out, and each receiver's onReceive runs
                // inside the lock.
                synchronized (registry) {
                    // Matching receivers are copied out first and called in a second loop, so the
                    // weak map is no longer being iterated while receivers run.
                    List receivers = new ArrayList();
                    for (Map.Entry<BroadcastReceiver, IntentFilter>
                            entry : ((WeakHashMap<BroadcastReceiver, IntentFilter>) registry.receivers).entrySet()) {
                        IntentFilter filter = entry.getValue();
                        // A receiver is picked only when its own filter lists this intent's
                        // action; a filter with just SCREEN_OFF, for example, never sees
                        // USER_PRESENT.
                        if (filter.hasAction(intent.getAction())) {
                            BroadcastReceiver receiver = entry.getKey();
                            receivers.add(receiver);
                        }
                    }

                    // The size is read once; the list is local and does not change during the
                    // loop.
                    for (int i = 0, size = receivers.size(); i < size; i++) {
                        BroadcastReceiver receiver = (BroadcastReceiver) receivers.get(i);
                        receiver.onReceive(context, intent);
                    }
                }
                return;
            }
            case 2:
                // Unlock sets userPresent and screen off clears it; any other action leaves the
                // flag unchanged.
                if (Objects.equals(intent.getAction(), Intent.ACTION_USER_PRESENT)) {
                    ScreenStateMonitor monitor = (ScreenStateMonitor) target;
                    monitor.userPresent = true;
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    ScreenStateMonitor monitor = (ScreenStateMonitor) target;
                    monitor.userPresent = false;
                }
                return;
            case 5:
                ((t7) target).c();
                return;
            case 6:
                ((g8) target).d(3);
                return;
            case 7:
                // Only the audio-becoming-noisy action does anything here; other intents are
                // ignored.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    Rs rs = (Rs) target;
                    M6 message = new M6(1);
                    rs.e(message);
                }
                return;
            case 8: {
                // The work is handed to the executor in the target's field a, together with this
                // receiver and the context, so it runs there rather than on the receiver's thread.
                Ro task = new Ro(5, this, context);
                ((Sq) target).a.execute(task);
                return;
            }
            case 9:
                // Screen off passes true and screen on passes false to a(), together with the
                // target's field c, and the same value is then stored in b; any other action
                // changes nothing.
                if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                    Rv rv = (Rv) target;
                    rv.a(true, rv.c);
                    ((Rv) target).b = true;
                } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                    Rv rv = (Rv) target;
                    rv.a(false, rv.c);
                    ((Rv) target).b = false;
                }
                return;
            case 10:
                // The sticky value replayed when the receiver is registered is skipped, so only
                // broadcasts that arrive after registration reach the owner.
                if (!isInitialStickyBroadcast()) {
                    qe owner = (qe) target;
                    Oj oj = (Oj) owner.B;
                    AudioDeviceInfo audioDeviceInfo = (AudioDeviceInfo) owner.A_3;
                    owner.k(EO.a(context, intent, oj, audioDeviceInfo, owner.j()));
                }
                return;
            case 11:
                ((ReceiverCallback) target).onBroadcastReceived();
                return;
            default: {
                // Type 12: measurement broadcasts for the analytics core.
                AnalyticsCore analytics = (AnalyticsCore) target;
                // A null intent and a null action each log an error and return without posting any
                // work.
                if (intent == null) {
                    AnalyticsLogger logger = analytics.logger;
                    AnalyticsCore.ensureInitialized(logger);
                    logger.errors.log("App receiver called with null intent");
                } else {
                    String action = intent.getAction();
                    if (action == null) {
                        AnalyticsLogger logger = analytics.logger;
                        AnalyticsCore.ensureInitialized(logger);
                        logger.errors.log("App receiver called with null action");
                    } else {
                        int actionType;
                        // The branch is chosen by hash first and then confirmed with equals, so a
                        // different action that shares a hash still gets -1. TRIGGERS_AVAILABLE
                        // gives 0 and BATCHES_AVAILABLE gives 1.
                        switch (action.hashCode()) {
                            case -1928239649:
                                actionType = action.equals("com.google.android.gms.measurement.TRIGGERS_AVAILABLE")
                                        ? 0 : -1;
                                break;
                            case 1279883384:
                                actionType = action.equals("com.google.android.gms.measurement.BATCHES_AVAILABLE")
                                        ? 1 : -1;
                                break;
                            default:
                                actionType = -1;
                                break;
                        }
                        // 0 and 1 post their measurement tasks; -1 logs the action as unknown.
                        switch (actionType) {
                            case 0: {
                                R1_2.a();
                                // The triggers task is posted only while the TRIGGERS_ENABLED flag
                                // is on; when the flag is off, the broadcast is dropped without
                                // any log line.
                                if (analytics.config.isEnabled(null, AnalyticsFlags.TRIGGERS_ENABLED)) {
                                    AnalyticsLogger logger = analytics.logger;
                                    AnalyticsCore.ensureInitialized(logger);
                                    logger.verbose.log("App receiver notified triggers are available");
                                    AnalyticsScheduler scheduler = analytics.scheduler;
                                    // ensureInitialized is called on the logger and on the
                                    // scheduler before each use.
                                    AnalyticsCore.ensureInitialized(scheduler);
                                    scheduler.post(new MeasurementTask(17, analytics));
                                }
                                break;
                            }
                            case 1: {
                                AnalyticsLogger logger = analytics.logger;
                                AnalyticsCore.ensureInitialized(logger);
                                logger.verbose.log("[sgtm] App Receiver notified batches are available");
                                AnalyticsScheduler scheduler = analytics.scheduler;
                                AnalyticsCore.ensureInitialized(scheduler);
                                scheduler.post(new MeasurementTask(16, this));
                                break;
                            }
                            default: {
                                AnalyticsLogger logger = analytics.logger;
                                AnalyticsCore.ensureInitialized(logger);
                                // Covers every action that did not match either measurement
                                // string.
                                logger.errors.log("App receiver called with unknown action");
                                break;
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Takes the static Rv.d as its target and uses type 9, the screen on/off branch.
     */
    public ConstraintReceiver() {
        type = 9;
        target = Rv.d;
    }

    /**
     * requireNonNull makes a null registry fail here, when the receiver is built, and not later in
     * onReceive.
     */
    public ConstraintReceiver(ReceiverRegistry registry) {
        type = 1;
        Objects.requireNonNull(registry);
        target = registry;
    }

    public ConstraintReceiver(ScreenStateMonitor monitor) {
        type = 2;
        Objects.requireNonNull(monitor);
        target = monitor;
    }

    public ConstraintReceiver(t7 t) {
        type = 5;
        Objects.requireNonNull(t);
        target = t;
    }

    public ConstraintReceiver(g8 g) {
        type = 6;
        Objects.requireNonNull(g);
        target = g;
    }

    /**
     * parent is not kept; only rs is stored, and it gets no null check.
     */
    public ConstraintReceiver(na parent, Rs rs) {
        type = 7;
        target = rs;
    }

    public ConstraintReceiver(qe owner) {
        type = 10;
        Objects.requireNonNull(owner);
        target = owner;
    }

    /**
     * Type 8 is the executor branch: the work runs on the target's field a.
     */
    public ConstraintReceiver(Sq sq) {
        type = 8;
        Objects.requireNonNull(sq);
        target = sq;
    }

    /**
     * No null check; a null analytics would fail at the first logger access in the default branch.
     */
    public ConstraintReceiver(AnalyticsCore analytics) {
        type = 12;
        target = analytics;
    }
}
