package cn.lanvinia.proxyevery.autowork;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.runner.TaskRunnable;

import autostart.AutoStartScheduler;

import cn.lanvinia.proxyevery.MainApp;

/**
 * Holds the periodic worker that AutoStartScheduler enqueues under the tag "TASK".
 */
public class APSWorkManger {

    /**
     * Bound to the main looper, so every task posted here runs on the UI thread.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());

    public static class CheckTaskWorker extends Worker {

        public CheckTaskWorker(Context appContext, WorkerParameters workerParams) {
            super(appContext, workerParams);
        }

        @Override
        public Result doWork() {
            // Both checks are posted to main-thread handlers, so they run after doWork has already
            // returned success.
            MainApp.mainHandler.postDelayed(new TaskRunnable(6, this), 5000L);
            handler.postDelayed(AutoStartScheduler.INSTANCE.listener, 1830L);
            return new Result.Success();
        }

        @Override
        public void onStopped() {
            super.onStopped();
        }
    }
}
