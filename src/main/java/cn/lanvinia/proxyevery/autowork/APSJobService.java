/*
 * Runs each time the scheduled job fires: it posts a TaskRunnable to the main handler five seconds
 * later, starts the enabled services, and then reschedules the job while the auto-start setting is
 * on or cancels it when it is off.
 */
package cn.lanvinia.proxyevery.autowork;

import app.runner.TaskRunnable;

import prefs.PreferenceHelper;

import android.app.job.JobParameters;
import android.app.job.JobService;

import autostart.AutoStartScheduler;

import cn.lanvinia.proxyevery.MainApp;

public class APSJobService extends JobService {
    public static final int defaultFlag = 0;

    @Override
    public final boolean onStartJob(JobParameters jobParams) {
        MainApp.mainHandler.postDelayed(new TaskRunnable(5, this), 5_000);

        try {
            // A failure here is only printed, so the reschedule or cancel step below still runs.
            AutoStartScheduler.INSTANCE.startEnabledServices(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (PreferenceHelper.getBoolean(this, "key_auto_start_setting", false))
            AutoStartScheduler.INSTANCE.scheduleJob(this);
        else
            AutoStartScheduler.INSTANCE.cancelPendingJob(this);

        return false;
    }
    @Override
    public final boolean onStopJob(JobParameters jobParams) {
        return false;
    }

}
