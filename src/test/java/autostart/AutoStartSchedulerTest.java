/*
 * Tests automatic start. On start, MainApp moves the old per-server flag to the shared auto-start
 * setting, asks CoreService to start the marked servers, and schedules both WorkManager work
 * tagged "TASK" and job 538483. Turning the setting off cancels both. The settings switch also
 * schedules them, and the job service and the check worker each request "|http|". The teardown
 * cancels the work, the job and the timer, and stops the HTTP server, so each test starts clean.
 * Main-looper time is advanced by hand with idle, so any delayed step runs only when a test idles
 * long enough.
 */
package autostart;

import static app.proxy.ServerTestSupport.answers;
import static app.proxy.ServerTestSupport.freePort;
import static app.proxy.ServerTestSupport.idle;
import static app.proxy.ServerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.TwoStatePreference;

import androidx.startup.InitializationProvider;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.proxy.HttpServer;
import cn.lanvinia.proxyevery.MainApp;
import cn.lanvinia.proxyevery.R;
import cn.lanvinia.proxyevery.SettingActivity;
import cn.lanvinia.proxyevery.SettingFragment;
import cn.lanvinia.proxyevery.autowork.APSJobService;
import cn.lanvinia.proxyevery.autowork.APSWorkManger;
import cn.lanvinia.proxyevery.core.CoreService;
import prefs.PreferenceHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AutoStartSchedulerTest {
    private final MainApp app = MainApp.instance;
    private WorkManager workManager;

    @Before
    public void setUp() {
        // What the system does at process start: the startup provider initialises WorkManager.
        try {
            workManager = WorkManager.getInstance(app);
        } catch (IllegalStateException e) {
            // If WorkManager has no instance yet, getInstance throws. Creating the androidx
            // startup provider under its authority initialises WorkManager, and the second call
            // then succeeds.
            Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
            workManager = WorkManager.getInstance(app);
        }
    }

    @After
    public void tearDown() {
        workManager.cancelAllWork();
        AutoStartScheduler.cancelPendingJob(app);
        if (AutoStartScheduler.autoTimer != null) {
            AutoStartScheduler.autoTimer.cancel();
        }
        HttpServer.getInstance().stop();
        // The server stops on its own thread, so the test waits until its running flag clears.
        waitFor(() -> !HttpServer.getInstance().running);
    }

    @Test
    public void appStartMovesOldFlagsOnceStartsMarkedServersAndSchedules() throws Exception {
        int port = freePort();
        PreferenceHelper.putBoolean(app, "key_http_auto_setting", true);
        PreferenceHelper.putBoolean(app, "key_http_auto", true);
        PreferenceHelper.putString(app, "httpIpAddress", "127.0.0.1");
        PreferenceHelper.putString(app, "httpPort", String.valueOf(port));
        // Both the old flag and the per-server flag are set, so this one start covers the move of
        // the flag and the server start.
        restartApp();
        assertTrue(PreferenceHelper.getBoolean(app, "key_auto_start_setting", false));
        // After the move, the old flag reads false even with true as the default.
        assertFalse(PreferenceHelper.getBoolean(app, "key_http_auto_setting", true));

        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals("|http|", asked.getStringExtra("command"));
        // Robolectric does not run started services, so this creates CoreService with the start
        // the app requested. The HTTP server then answers on its port.
        ServiceController<CoreService> service = Robolectric.buildService(CoreService.class, asked).create().startCommand(0, 1);
        assertTrue(answers(port));
        assertNotNull(AutoStartScheduler.autoTimer);
        // scheduled waits 1550 ms of looper time before it checks.
        assertTrue(scheduled());

        // Off in the settings: the next start leaves it off and cancels the work and the job.
        PreferenceHelper.putBoolean(app, "key_auto_start_setting", false);
        restartApp();
        assertFalse(PreferenceHelper.getBoolean(app, "key_auto_start_setting", true));
        assertFalse(hasWork());
        // A null pending job means the start cancelled job 538483.
        assertNull(jobs().getPendingJob(538483));
        service.destroy();
    }

    @Test
    public void settingsSwitchSchedulesWorkAndJob() throws Exception {
        PreferenceHelper.putBoolean(app, "key_auto_start_setting", false);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SettingFragment fragment = (SettingFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
        Method click = TwoStatePreference.class.getDeclaredMethod("onClick");
        click.setAccessible(true);
        // onClick is not public, so reflection calls it, toggling the preference as a tap would
        // and running its change handling.
        click.invoke(fragment.autoStartPref);
        idle(1000);
        assertTrue(scheduled());
    }

    @Test
    public void jobAndWorkerStartAStoppedServer() throws Exception {
        PreferenceHelper.putBoolean(app, "key_auto_start_setting", true);
        PreferenceHelper.putBoolean(app, "key_http_auto", true);
        // The job is started directly with no JobParameters. With auto start on, it still asks for
        // the HTTP server to start.
        Robolectric.buildService(APSJobService.class).create().get().onStartJob(null);
        assertEquals("|http|", shadowOf(app).getNextStartedService().getStringExtra("command"));
        // The job is pending again after the run.
        assertNotNull(jobs().getPendingJob(538483));

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(APSWorkManger.CheckTaskWorker.class).build();
        workManager.enqueue(work);
        waitFor(() -> succeeded(work.getId()));
        // The worker has already succeeded when the start command appears, because it is only read
        // after 1830 ms of main-looper time.
        idle(1830);
        assertEquals("|http|", shadowOf(app).getNextStartedService().getStringExtra("command"));
    }

    private boolean succeeded(UUID id) {
        try {
            return workManager.getWorkInfoById(id).get().getState() == WorkInfo.State.SUCCEEDED;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void restartApp() {
        // Unregistering first lets the repeated onCreate work on an app that is not registered
        // with EventBus.
        EventBus.getDefault().unregister(app);
        app.onCreate();
    }

    private boolean scheduled() throws Exception {
        // Scheduling runs on main-looper time, so the clock is advanced before checking for both
        // the work and the job.
        idle(1550);
        return hasWork() && jobs().getPendingJob(538483) != null;
    }

    private boolean hasWork() throws Exception {
        for (WorkInfo info : workManager.getWorkInfosByTag("TASK").get()) {
            // Any "TASK" work that is enqueued, running or blocked counts; finished work does not.
            if (!info.getState().isFinished()) {
                return true;
            }
        }
        return false;
    }

    private JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
