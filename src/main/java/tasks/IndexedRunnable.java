package tasks;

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
                autostart.AutoStartScheduler.INSTANCE.reschedule(cn.lanvinia.proxyevery.MainApp.instance);
                break;
            case 13: {
                // The splash screen's app-open ad (interstitial mode 3): shown once it is in, and
                // the splash moves on when it is dismissed, or at once without it.
                cn.lanvinia.proxyevery.StartActivity activity = (cn.lanvinia.proxyevery.StartActivity) target;
                cn.lanvinia.proxyevery.MainApp app = cn.lanvinia.proxyevery.MainApp.instance;
                state.ParsedAddress slot = app.lifecycleState;
                if (activity.isFinishing()) {
                    break;
                }
                if (slot != null && slot.kind == 1) {
                    app.lifecycleState = null;
                    app.showAdOnResume = false;
                    ((com.google.android.gms.ads.FullScreenAd) slot.ad).show(activity, new ads.AdListenerAdapter(activity));
                } else {
                    activity.proceedToMain();
                }
                break;
            }
            case 14: {
                // The splash screen waited a second more for its native ad; at the limit it moves on.
                app.callbacks.ActivityPostTask task = (app.callbacks.ActivityPostTask) target;
                if (!task.activity.isFinishing() && ++task.values[0] >= task.index) {
                    task.activity.proceedToMain();
                }
                break;
            }
            case 15: {
                // The native ad's skip countdown, a second down; at 0 the splash screen moves on.
                app.callbacks.ActivityValuesTask task = (app.callbacks.ActivityValuesTask) target;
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
                ads.AdManager manager = (ads.AdManager) ((app.callbacks.PostingTimerTask) target).payload;
                if (!manager.isAdFresh()) {
                    manager.loadInterstitial();
                }
                break;
            }
            case 17:
                // The reward ad that AdDialog's cancel left waiting is in: open the dialog again.
                ((ads.ActivityTracker) target).perform();
                break;
            case 19:
                // The main process died of out-of-memory: bring it back through its provider, which
                // starts the enabled servers.
                try {
                    ((android.content.ContentProvider) target).getContext().getContentResolver().update(
                            app.proxy.service.ActionProvider.actionUri, new android.content.ContentValues(), "check_start_server", null);
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }
}
