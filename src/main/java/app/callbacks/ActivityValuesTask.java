/*
 * Timer task that carries only an activity and an int array; when fired it queues an
 * IndexedRunnable of kind 15, wrapping itself, on the activity's UI thread.
 */
package app.callbacks;

import cn.lanvinia.proxyevery.StartActivity;

import tasks.IndexedRunnable;

import java.util.TimerTask;

public final class ActivityValuesTask extends TimerTask {
    public final StartActivity activity;
    public final int[] values;

    public ActivityValuesTask(StartActivity activity, int[] values) {
        this.activity = activity;
        this.values = values;
    }

    @Override
    public final void run() {
        IndexedRunnable runnable = new IndexedRunnable(15, this);
        activity.runOnUiThread(runnable);
    }
}
