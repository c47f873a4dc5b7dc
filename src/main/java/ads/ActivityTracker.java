package ads;

import app.dialog.AdDialog;
import app.runner.TaskRunnable;

import cn.lanvinia.proxyevery.MainActivity;

import results.ResultSink;

import state.ParsedAddress;

import tasks.IndexedRunnable;

/**
 * The reward ad: the resumed MainActivity, the reward ad slot, and the action that waits for the
 * ad, which MainActivity runs on resume once the ad is in.
 */
public final class ActivityTracker implements ResultSink {
    public static final ActivityTracker INSTANCE = new ActivityTracker();

    public MainActivity currentActivity;
    public ParsedAddress state;
    public IndexedRunnable pendingAction;

    /**
     * The reward button: loads a reward ad unless one is loading or in, and opens AdDialog.
     */
    public final void perform() {
        if (state == null) {
            state = new ParsedAddress();
            state.sink = this;
            state.pending = state;
            new TaskRunnable(4, state).run();
        }
        if (currentActivity != null) {
            new AdDialog().show(currentActivity.getSupportFragmentManager(), "AdDialog");
        }
    }

    /**
     * A slot whose load failed for good is dropped, so the next tap loads again.
     */
    @Override
    public final void accept(Object slot) {
        if (state == slot) {
            state = null;
        }
    }
}
