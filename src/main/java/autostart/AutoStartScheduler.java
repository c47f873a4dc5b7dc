/*
 * Keeps the proxy services running according to the auto-start preferences. reschedule starts each
 * enabled service that is not running, enqueues a 15-minute periodic WorkManager task tagged
 * "TASK" if no unfinished one exists, and restarts a repeating timer. startEnabledServices also
 * removes the periodic work and the one-shot job when auto-start is off, and the event handler
 * restarts or stops the timer on some state changes. All three share the static autoTimer, and the
 * static initializer registers the singleton with EventBus when the class loads.
 */
package autostart;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import androidx.core.content.ContextCompat;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.callbacks.AppInitRunnable;
import app.callbacks.PostingTimerTask;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cn.lanvinia.proxyevery.MainApp;
import cn.lanvinia.proxyevery.autowork.APSJobService;
import cn.lanvinia.proxyevery.autowork.APSWorkManger;
import cn.lanvinia.proxyevery.core.CoreService;

import tasks.ResultRunnable;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;

import prefs.PreferenceHelper;

import app.proxy.status.ProxyStatus;

import events.StateChangeEvent;

public final class AutoStartScheduler {

    public boolean enabled = true;
    public AppInitRunnable listener = new AppInitRunnable(this);
    public static final AutoStartScheduler INSTANCE = new AutoStartScheduler();
    /**
     * Runnables posted through this handler run on the main thread, whichever thread calls
     * reschedule.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every path that touches this timer cancels the existing one before dropping or replacing it.
     */
    public static Timer autoTimer;

    static {
        EventBus.getDefault().register(INSTANCE);
    }

    public static void cancelPendingJob(Context context) {
        if (context == null) return;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        List<JobInfo> jobs = null;
        // If listing fails, jobs stays null and nothing is cancelled.
        try {
            jobs = scheduler.getAllPendingJobs();
        } catch (Exception e) {
            // Ignore errors.
        }
        if (null != jobs && jobs.size() > 0) {
            for (int i = 0; i < jobs.size(); ++i) {
                JobInfo job = jobs.get(i);
                if (null != job) {
                    // Only the job with the id that scheduleJob uses is cancelled; the app's other
                    // pending jobs are left alone.
                    if (job.getId() == 538483) {
                        scheduler.cancel(538483);
                    }
                }
            }
        }
    }

    public static void scheduleJob(Context context) {
        if (context == null) return;
        // Cancelling first removes any pending job with the same id before the new one is built.
        cancelPendingJob(context);
        // Schedule for once.
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        try {
            JobInfo.Builder builder = new JobInfo.Builder(538483, new ComponentName(context.getPackageName(), APSJobService.class.getName()));
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // A persisted job survives a reboot, which the platform allows only with the
            // boot-completed permission; otherwise scheduling throws and the catch below drops the
            // job.
            builder.setPersisted(true);
            // The job waits at least 15 s, and the 30 s override deadline lets it run then even if
            // the network requirement is not met.
            builder.setMinimumLatency(15000);
            builder.setOverrideDeadline(30000);
            scheduler.schedule(builder.build());
        } catch (Exception e) {
            // Ignore errors.
        }
    }

    public final void reschedule(final ContextWrapper wctx) {
        // A null wrapper falls back to the application instance.
        ContextWrapper context = null == wctx ? MainApp.instance : wctx;
        try {
            // A failure while starting services is only logged, so the periodic task and timer are
            // still restored below.
            startEnabledServices(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restore task.
        boolean state = PreferenceHelper.getBoolean(context, "key_auto_start_setting", false);
        // Verify if task is alive.
        boolean background = false;
        try {
            // Verify. Work that is cancelled or done still lists until it is pruned, so only
            // unfinished work counts.
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag("TASK").get()) {
                background |= !info.getState().isFinished();
            }
        } catch (Exception e) {
            // Ignore errors.
        }
        // Enqueuing only when no unfinished "TASK" work exists keeps repeated calls from stacking
        // duplicate periodic requests.
        if (state && !background) {
            // Schedule the periodic check task every 15 minutes.
            PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(APSWorkManger.CheckTaskWorker.class, 15L, TimeUnit.MINUTES).addTag("TASK").build();
            try {
                WorkManager.getInstance(context).enqueue(workRequest);
            } catch (Exception e) {
                // Ignore errors.
            }
        }
        // Any one of the four flags keeps the timer running; they are read from the application
        // instance rather than the passed context.
        boolean auto = PreferenceHelper.getBoolean(MainApp.instance, "key_http_auto", false)
                || PreferenceHelper.getBoolean(MainApp.instance, "key_socks5_auto", false)
                || PreferenceHelper.getBoolean(MainApp.instance, "key_shadow_auto", false)
                || PreferenceHelper.getBoolean(MainApp.instance, "key_relay_auto", false);
        if (!auto) {
            if (null != autoTimer) {
                autoTimer.cancel();
                autoTimer = null;
            }
        } else {
            // Try restart.
            if (null != autoTimer) {
                autoTimer.cancel();
                autoTimer = null;
            }
            autoTimer = new Timer();
            // A cancelled Timer cannot take new tasks, so a new one is created; the task first
            // runs after 15 s and then every 15 s.
            autoTimer.schedule(new PostingTimerTask(2, this), 15000L, 15000L);
        }
        // Posted to the main thread 1550 ms later, after the start requests above have been sent.
        mainHandler.postDelayed(new ResultRunnable(this, context, 22, false), 1550L);
    }

    public static void startEnabledServices(Context context) {
        // A null context makes the whole method a no-op, including the shutdown below.
        if (null == context) return;

        boolean httpOn = PreferenceHelper.getBoolean(context, "key_http_auto", false);
        boolean socks5On = PreferenceHelper.getBoolean(context, "key_socks5_auto", false);
        boolean shadowOn = PreferenceHelper.getBoolean(context, "key_shadow_auto", false);
        boolean relayOn = PreferenceHelper.getBoolean(context, "key_relay_auto", false);

        // A service is started only if its flag is set and its status check reports it stopped, so
        // repeated calls send no start command to running services.
        if ((httpOn) && (!ProxyStatus.isHttpRunning())) {
            Intent intent = new Intent(context, CoreService.class);
            intent.putExtra("command", "|http|");
            // From API 26 a background start needs startForegroundService, and the service must
            // then call startForeground shortly afterwards.
            if (Build.VERSION.SDK_INT >= 26) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        }
        if ((socks5On) && (!ProxyStatus.isS5Running())) {
            Intent intent = new Intent(context, CoreService.class);
            intent.putExtra("command", "|socks5|");
            if (Build.VERSION.SDK_INT >= 26) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        }
        if ((shadowOn) && (!ProxyStatus.isSsRunning())) {
            Intent intent = new Intent(context, CoreService.class);
            intent.putExtra("command", "|shadow|");
            if (Build.VERSION.SDK_INT >= 26) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        }
        if ((relayOn) && (!ProxyStatus.isTcRunning())) {
            Intent intent = new Intent(context, CoreService.class);
            intent.putExtra("command", "|relay|");
            if (Build.VERSION.SDK_INT >= 26) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        }
        boolean state = PreferenceHelper.getBoolean(context, "key_auto_start_setting", false);
        // With auto-start off, both the periodic "TASK" work and the one-shot job are removed, so
        // neither can relaunch services later.
        if (!state) {
            // Shut down.
            try {
                WorkManager.getInstance(context).cancelAllWorkByTag("TASK");
            } catch (Exception e) {
                // Ignore errors.
            }
            cancelPendingJob(context);
        }

        // This check reads only the http, socks5 and shadow flags before cancelling the timer.
        if (!httpOn && !socks5On && !shadowOn) {
            if (null != autoTimer) {
                autoTimer.cancel();
                autoTimer = null;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventServerStateChanged(StateChangeEvent event) {
        final int eventType = event.newState;

        // Only states 1, 2 and 3 reach the timer logic; all other values are ignored.
        if (eventType == 1
                || eventType == 2
                || eventType == 3) {
            // Works like the end of reschedule: any of the four flags restarts the timer, and none
            // stops it.
            boolean auto = PreferenceHelper.getBoolean(MainApp.instance, "key_http_auto", false)
                    || PreferenceHelper.getBoolean(MainApp.instance, "key_socks5_auto", false)
                    || PreferenceHelper.getBoolean(MainApp.instance, "key_shadow_auto", false)
                    || PreferenceHelper.getBoolean(MainApp.instance, "key_relay_auto", false);
            if (!auto) {
                if (null != autoTimer) {
                    autoTimer.cancel();
                    autoTimer = null;
                }
            } else {
                // Try restart.
                if (null != autoTimer) {
                    autoTimer.cancel();
                    autoTimer = null;
                }
                autoTimer = new Timer();
                autoTimer.schedule(new PostingTimerTask(2, this), 15000L, 15000L);
            }
        }
    }
}
