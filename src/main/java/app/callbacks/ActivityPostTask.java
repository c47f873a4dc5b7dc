/*
 * Timer task that, when it fires on the timer's thread, wraps itself in an IndexedRunnable of kind
 * 14 and queues it on the activity's UI thread, carrying the values array and index along.
 */
package app.callbacks;

import cn.lanvinia.proxyevery.StartActivity;

import tasks.IndexedRunnable;

import java.util.TimerTask;

public final class ActivityPostTask extends TimerTask {
    public final StartActivity activity;
    public final int[] values;
    public final int index;

    public ActivityPostTask(StartActivity activity, int[] values, int index) {
        this.activity = activity;
        this.values = values;
        this.index = index;
    }

    @Override
    public final void run() {
        IndexedRunnable runnable = new IndexedRunnable(14, this);
        activity.runOnUiThread(runnable);
    }
}
