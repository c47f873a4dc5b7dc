package tasks;

import android.content.ContentProvider;
import android.content.ContentValues;

import ads.ActivityTracker;
import ads.AdListenerAdapter;
import ads.AdManager;

import app.callbacks.ActivityPostTask;
import app.callbacks.ActivityValuesTask;
import app.callbacks.PostingTimerTask;
import app.proxy.service.ActionProvider;

import autostart.AutoStartScheduler;

import cn.lanvinia.proxyevery.MainApp;
import cn.lanvinia.proxyevery.StartActivity;

import com.google.android.gms.ads.FullScreenAd;

import state.ParsedAddress;

/**
 * Deferred work of several kinds, selected by kind; target is what the kind works on.
 */
public final class IndexedRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public IndexedRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 12:
                // Auto-start was switched on in the settings: schedule the work, the timer and the job.
                AutoStartScheduler.INSTANCE.reschedule(MainApp.instance);
                break;
            case 13: {
                // The splash screen's app-open ad (interstitial mode 3): shown once it is in, and
                // the splash moves on when it is dismissed, or at once without it.
                StartActivity activity = (StartActivity) target;
                MainApp app = MainApp.instance;
                ParsedAddress slot = app.lifecycleState;
                if (activity.isFinishing()) {
                    break;
                }
                if (slot != null && slot.kind == 1) {
                    app.lifecycleState = null;
                    app.showAdOnResume = false;
                    ((FullScreenAd) slot.ad).show(activity, new AdListenerAdapter(activity));
                } else {
                    activity.proceedToMain();
                }
                break;
            }
            case 14: {
                // The splash screen waited a second more for its native ad; at the limit it moves on.
                // A tick posted before the ad came in counts no more.
                ActivityPostTask task = (ActivityPostTask) target;
                if (!task.activity.isFinishing() && task.activity.nativeAd == null && ++task.values[0] >= task.index) {
                    task.activity.proceedToMain();
                }
                break;
            }
            case 15: {
                // The native ad's skip countdown, a second down; at 0 the splash screen moves on.
                ActivityValuesTask task = (ActivityValuesTask) target;
                if (task.activity.isFinishing()) {
                    break;
                }
                if (--task.values[0] <= 0) {
                    task.activity.proceedToMain();
                } else {
                    task.activity.showCountdown(task.values[0]);
                }
                break;
            }
            case 16: {
                // AdManager's 30-minute refresh: an ad that is missing or 4 hours old is loaded anew.
                AdManager manager = (AdManager) ((PostingTimerTask) target).payload;
                if (!manager.isAdFresh()) {
                    manager.loadInterstitial();
                }
                break;
            }
            case 17:
                // The reward ad that AdDialog's cancel left waiting is in: open the dialog again.
                ((ActivityTracker) target).perform();
                break;
            case 19:
                // The main process died of out-of-memory: bring it back through its provider, which
                // starts the enabled servers.
                try {
                    ((ContentProvider) target).getContext().getContentResolver().update(
                            ActionProvider.actionUri, new ContentValues(), "check_start_server", null);
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }
}
