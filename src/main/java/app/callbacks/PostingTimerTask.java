/*
 * Timer task that moves work from the timer thread to the main thread. Kind 0 posts the fragment's
 * poll task, kind 1 posts an IndexedRunnable wrapping itself, and any other kind posts the
 * scheduler's listener on the scheduler's shared handler.
 */
package app.callbacks;

import android.os.Handler;
import android.os.Looper;

import cn.lanvinia.proxyevery.MainFragment;

import autostart.AutoStartScheduler;
import tasks.IndexedRunnable;

import java.util.TimerTask;

public final class PostingTimerTask extends TimerTask {
    public final int kind;
    public final Object payload;

    public PostingTimerTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainFragment fragment = (MainFragment) payload;
                fragment.mainHandler.post(fragment.pollTask);
                break;
            }
            case 1: {
                // Builds a new main-looper Handler on every run instead of keeping one.
                new Handler(Looper.getMainLooper()).post(new IndexedRunnable(16, this));
                break;
            }
            default: {
                AutoStartScheduler scheduler = (AutoStartScheduler) payload;
                AutoStartScheduler.mainHandler.post(scheduler.listener);
                break;
            }
        }
    }
}
