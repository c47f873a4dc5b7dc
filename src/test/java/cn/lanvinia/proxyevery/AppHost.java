package cn.lanvinia.proxyevery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.startup.InitializationProvider;

import cn.lanvinia.proxyevery.core.CoreService;
import com.github.exampleuser.tunnelshare.MainService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app under Robolectric the way Android would, for the README's start command; it is
 * not a test. Robolectric has already created MainApp and its providers; this launches the
 * launcher activity, then does the system's part for as many seconds as asked: it runs the main
 * looper in real time, starts the activities and services the app asks for, stops and finishes
 * them, and hands CoreService the given commands once the app is up, 5 s apart ("bare" first:
 * CoreService is created with no command before the app starts). Services get the starts and stops
 * asked for before the main looper next goes idle, as on a device. With the environment variable
 * PLUGIN_HOSTS set ("name:port=host:port,..."), it installs the stand-in VPN plugin, serves its
 * binder to the app's bind and points those names at this machine; without it the plugin is not
 * installed and a bind to it fails, as on a device without it. Settings chosen on the command line
 * (the "prefs" property, "key=value;key=value") are in place before MainApp starts, as a user
 * would have saved them.
 * Usage: AppHost [seconds] [commands, space-separated] [prefs]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.HostApp.class)
public class AppHost {
    /** MainApp, with the chosen settings saved before it starts. */
    public static class HostApp extends MainApp {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(base).edit();
            for (String pair : System.getProperty("apphost.prefs", "").split(";")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && (kv[1].equals("true") || kv[1].equals("false"))) {
                    editor.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
                } else if (kv.length == 2) {
                    editor.putString(kv[0], kv[1]);
                }
            }
            editor.commit();
            // Android creates the process's content providers before Application.onCreate;
            // Robolectric only on first use. WorkManager's initializer is one nothing queries.
            ProviderInfo info = new ProviderInfo();
            info.authority = base.getPackageName() + ".androidx-startup";
            new InitializationProvider().attachInfo(this, info);
        }

        @Override
        public Context getApplicationContext() {
            // what Android answers; Robolectric has no application in place until attach ends
            return this;
        }
    }

    private final ArrayDeque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private static final String PLUGIN = "com.github.exampleuser.tunnelshare";

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.logging", "stdout");
        System.setProperty("apphost.seconds", args.length > 0 ? args[0] : "30");
        System.setProperty("apphost.command", args.length > 1 ? args[1] : "");
        System.setProperty("apphost.prefs", args.length > 2 ? args[2] : "");
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        long seconds = Long.parseLong(System.getProperty("apphost.seconds", "30"));
        ArrayDeque<String> commands = new ArrayDeque<>();
        for (String command : System.getProperty("apphost.command", "").trim().split("\\s+")) {
            if (!command.isEmpty()) {
                commands.add(command);
            }
        }
        String plugin = System.getenv("PLUGIN_HOSTS");
        if (plugin != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = PLUGIN;
            info.versionCode = 22;
            shadowOf(app.getPackageManager()).installPackage(info);
            shadowApp.setComponentNameAndServiceForBindService(new ComponentName(PLUGIN, PLUGIN + ".MainService"), MainService.REGISTER);
            for (String pair : plugin.split(",")) {
                String[] names = pair.split("=");
                if (names.length == 2) {
                    MainService.hosts.put(names[0], names[1]);
                }
            }
        } else {
            shadowApp.declareComponentUnbindable(new ComponentName(PLUGIN, PLUGIN + ".MainService"));
        }
        // As on a device, services get the starts and stops asked for before the process next idles.
        Looper.myQueue().addIdleHandler(() -> {
            serveServices(app);
            return true;
        });
        if ("bare".equals(commands.peek())) {
            commands.poll();
            services.put(CoreService.class.getName(), Robolectric.buildService(CoreService.class).create());
        }
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        long start = System.currentTimeMillis();
        long last = start;
        long due = start;
        while (System.currentTimeMillis() - start < seconds * 1000) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Intent intent;
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                startActivity(app, intent);
            }
            serveServices(app);
            for (ActivityController<? extends Activity> controller : activities.toArray(new ActivityController[0])) {
                if (controller.get().isFinishing()) {
                    boolean front = controller == activities.peek();
                    activities.remove(controller);
                    if (front) {
                        controller.pause();
                        if (!activities.isEmpty()) {
                            activities.peek().restart().resume();
                        }
                        controller.stop();
                        printFront();
                    }
                    controller.destroy();
                }
            }
            if (!commands.isEmpty() && now >= due && !activities.isEmpty()
                    && activities.peek().get() instanceof MainActivity) {
                app.startService(new Intent(app, CoreService.class).putExtra("command", commands.poll()));
                due = now + 5000;
            }
            Thread.sleep(10);
        }
        System.out.println("AppHost: " + seconds + " s passed, exiting");
    }

    private void startActivity(Application app, Intent intent) throws Exception {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("AppHost: no activity here for " + intent);
            return;
        }
        ActivityController<? extends Activity> below = activities.peek();
        if (below != null) {
            below.pause();
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        activities.push(Robolectric.buildActivity(type, intent).setup());
        printFront();
        if (below != null) {
            below.stop();
        }
    }

    private void serveServices(Application app) {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            startService(app, intent);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            destroyService(app, intent.getComponent());
        }
        for (String name : services.keySet().toArray(new String[0])) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                destroyService(app, new ComponentName(app, name));
            }
        }
    }

    private void startService(Application app, Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())
                && !component.getPackageName().equals(PLUGIN)) {
            System.out.println("AppHost: no service here for " + intent);
            return;
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            // a start after stopSelf meets a new instance
            destroyService(app, component);
            controller = null;
        }
        if (controller == null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(component.getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            controller = Robolectric.buildService(type, intent).create();
            services.put(component.getClassName(), controller);
        }
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    private void destroyService(Application app, ComponentName component) {
        ServiceController<? extends Service> controller = services.remove(component.getClassName());
        if (controller != null) {
            controller.destroy();
        }
    }

    private void printFront() {
        System.out.println("AppHost: front activity "
                + (activities.isEmpty() ? "none" : activities.peek().get().getClass().getName()));
    }
}
