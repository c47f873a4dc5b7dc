// The older auto-start coordinator that APSWorkManger held around its CheckTaskWorker: the app
// uses autostart.AutoStartScheduler instead and reaches none of this; kept out of the build.
package cn.lanvinia.proxyevery.autowork;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cn.lanvinia.proxyevery.MainApp;
import cn.lanvinia.proxyevery.core.CoreService;

import autotask.CheckTimerTask;
import autotask.DelayedCheckTask;
import autotask.DelayedStartTask;
import autotask.StartupTask;

import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;

import p1.j_2;
import p1.n_2;

import q1.c0_2;

import status.CoreStatus;
import settings.SettingsStore;
import event.ServerStateEvent;

import z1.c_2;
import z1.q_2;
import z1.r;

public class APSWorkMangerOldCoordinator {

    /**
     * One timer is shared by every path; each path cancels the old one before creating a new one,
     * so at most one check loop runs.
     */
    public static Timer timer;
    public static APSWorkManger instance = new APSWorkManger();
    static {
        // Static initializers run in textual order, so instance is already assigned when this
        // runs.
        ga.b_2.b().j(instance);
    }

    public static APSWorkManger getInstance() {
        return instance;
    }

    public void startEnabledServices(Context context) {
        if (context == null) return;
        boolean http_enabled = SettingsStore.getBoolean(context, "key_http_auto", false);
        boolean socks5_enabled = SettingsStore.getBoolean(context, "key_socks5_auto", false);
        boolean shadow_enabled = SettingsStore.getBoolean(context, "key_shadow_auto", false);
        boolean relay_enabled = SettingsStore.getBoolean(context, "key_relay_auto", false);
        if (http_enabled && !CoreStatus.isHttpRunning()) {
            Intent intent1 = new Intent(context, CoreService.class);
            intent1.putExtra("command", "|http|");
            // From API 26 a background app must use startForegroundService, and the service must
            // then call startForeground promptly or the system stops it.
            if (Build.VERSION.SDK_INT >= 26)
                context.startForegroundService(intent1);
            else
                context.startService(intent1);
        }
        if (socks5_enabled && !CoreStatus.isSocks5Running()) {
            Intent intent1 = new Intent(context, CoreService.class);
            intent1.putExtra("command", "|socks5|");
            if (Build.VERSION.SDK_INT >= 26)
                context.startForegroundService(intent1);
            else
                context.startService(intent1);
        }
        if (shadow_enabled && !CoreStatus.isShadowRunning()) {
            Intent intent1 = new Intent(context, CoreService.class);
            intent1.putExtra("command", "|shadow|");
            if (Build.VERSION.SDK_INT >= 26)
                context.startForegroundService(intent1);
            else
                context.startService(intent1);
        }
        if (relay_enabled && !CoreStatus.isRelayRunning()) {
            Intent intent1 = new Intent(context, CoreService.class);
            intent1.putExtra("command", "|relay|");
            if (Build.VERSION.SDK_INT >= 26)
                context.startForegroundService(intent1);
            else
                context.startService(intent1);
        }
        boolean schedule_enabled = SettingsStore.getBoolean(context, "key_auto_start_setting", false);
        // With scheduling off, both the tagged work and the JobScheduler job are removed, so
        // neither can restart services later.
        if (!schedule_enabled) {
            try {
                // cancel all work tagged "TASK" on the work executor
                c0_2 workManager = c0_2.c(context);
                Objects.requireNonNull(workManager);
                c_2 cancelRunnable = new c_2(workManager, "TASK");
                ((b2.b_2) workManager.d).a.execute(cancelRunnable);
            } catch (Exception ignore) {
            }
            cancelJob(context);
        }
        if (!http_enabled && !socks5_enabled && !shadow_enabled) {
            stopTimer();
        }
    }

    public void restartWork(Context context) {
        // A null context falls back to the application context; errors from starting services are
        // only logged, so scheduling still goes ahead.
        if (context == null) context = MainApp.appContext;
        try {
            startEnabledServices(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean schedule_enabled = SettingsStore.getBoolean(context, "key_auto_start_setting", false);
        boolean hasWork = false;
        try {
            // query the work tagged "TASK" on the work executor
            c0_2 workManager = c0_2.c(context);
            Objects.requireNonNull(workManager);
            r statusRunnable = new q_2(workManager, "TASK");
            ((b2.b_2) workManager.d).a.execute(statusRunnable);
            a2.a_2 future = statusRunnable.f;
            // Any failure or empty result counts as no work, which means a new periodic request is
            // enqueued rather than skipped.
            hasWork = future != null && !(future.f instanceof a2.a_2.c_2) && future.get() != null && ((List) future.get()).size() > 0;
        } catch (Exception e) {
            hasWork = false;
        }
        if (schedule_enabled && !hasWork) {
            // Tagged "TASK" with a 15-minute period; the same tag is used to query and cancel it.
            n_2.a_2 checkWorkBuilder = new j_2.a_2(CheckTaskWorker.class, 15L, TimeUnit.MINUTES);
            checkWorkBuilder.c.add("TASK");
            final j_2 checkWork = (j_2) checkWorkBuilder.a();
            try {
                c0_2.c(context).b(checkWork);
            } catch (Exception ignore) {
            }
        }
        boolean http_enabled = SettingsStore.getBoolean(MainApp.appContext, "key_http_auto", false);
        boolean socks5_enabled = SettingsStore.getBoolean(MainApp.appContext, "key_socks5_auto", false);
        boolean shadow_enabled = SettingsStore.getBoolean(MainApp.appContext, "key_shadow_auto", false);
        boolean relay_enabled = SettingsStore.getBoolean(MainApp.appContext, "key_relay_auto", false);
        if (!http_enabled && !socks5_enabled && !shadow_enabled && !relay_enabled) {
            stopTimer();
        } else {
            // The timer fires first after 15 s and then every 15 s.
            stopTimer();
            timer = new Timer();
            timer.schedule(new CheckTimerTask(this), 15000L, 15000L);
        }
        // Runs 1550 ms later on the main thread, after the calls above have returned.
        handler.postDelayed(new DelayedStartTask(this, context), 1550L);
    }

    /**
     * Applies the same timer rule as restartWork: stop when all four switches are off, otherwise
     * re-arm.
     */
    public Runnable periodicCheck = () -> {
        boolean http_enabled = SettingsStore.getBoolean(MainApp.appContext, "key_http_auto", false);
        boolean socks5_enabled = SettingsStore.getBoolean(MainApp.appContext, "key_socks5_auto", false);
        boolean shadow_enabled = SettingsStore.getBoolean(MainApp.appContext, "key_shadow_auto", false);
        boolean relay_enabled = SettingsStore.getBoolean(MainApp.appContext, "key_relay_auto", false);
        if (!http_enabled && !socks5_enabled && !shadow_enabled && !relay_enabled) {
            stopTimer();
        } else {
            stopTimer();
            timer = new Timer();
            timer.schedule(new CheckTimerTask(this), 15000L, 15000L);
        }
    };

    public boolean enabled = true;

    /**
     * Delivered on the main thread; states 1 to 3 re-arm the check timer and every other state is
     * ignored.
     */
    @ga.j_2(threadMode = ThreadMode.MAIN)
    public void onEventServerStateChanged(ServerStateEvent serverStateEvent) {
        switch (serverStateEvent.state) {
            case 1:
            case 2:
            case 3:
                boolean http_enabled = SettingsStore.getBoolean(MainApp.appContext, "key_http_auto", false);
                boolean socks5_enabled = SettingsStore.getBoolean(MainApp.appContext, "key_socks5_auto", false);
                boolean shadow_enabled = SettingsStore.getBoolean(MainApp.appContext, "key_shadow_auto", false);
                boolean relay_enabled = SettingsStore.getBoolean(MainApp.appContext, "key_relay_auto", false);
                if (!http_enabled && !socks5_enabled && !shadow_enabled && !relay_enabled) {
                    stopTimer();
                } else {
                    stopTimer();
                    timer = new Timer();
                    timer.schedule(new CheckTimerTask(this), 15000L, 15000L);
                }
                break;
        }
    }

    /**
     * JobScheduler exists only from API 21. Only the job with id 538483 is cancelled, and a failed
     * query cancels nothing.
     */
    public void cancelJob(Context context) {
        if (context == null) return;
        if (Build.VERSION.SDK_INT < 21) return;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        List<JobInfo> jobInfos = null;
        try {
            jobInfos = scheduler.getAllPendingJobs();
        } catch (Exception ignore) {
        }
        if (jobInfos != null && jobInfos.size() > 0) {
            for (int i = 0; i < jobInfos.size(); i++) {
                JobInfo jobInfo = jobInfos.get(i);
                if (jobInfo != null && jobInfo.getId() == 538483) {
                    scheduler.cancel(538483);
                }
            }
        }
    }

    public void scheduleJob(Context context) {
        if (context == null) return;
        if (Build.VERSION.SDK_INT < 21) return;
        // Cancelling first means the new job replaces any pending one with the same id.
        cancelJob(context);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        try {
            JobInfo.Builder jobBuilder = new JobInfo.Builder(538483, new ComponentName(context.getPackageName(), APSJobService.class.getName()));
            jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // A persisted job needs the boot-completed permission. Without it schedule throws, and
            // the catch below drops the job.
            jobBuilder.setPersisted(true);
            // The job runs between 15 s and 30 s after scheduling, on any network.
            jobBuilder.setMinimumLatency(15000L);
            jobBuilder.setOverrideDeadline(30000L);
            scheduler.schedule(jobBuilder.build());
        } catch (Exception ignore) {
        }
    }

    /**
     * Safe to call repeatedly. Cancelling does not interrupt a check that is already running.
     */
    public final void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
