/*
 * Exercises the plugin row with PackageManager entries and service bindings faked through
 * Robolectric shadows. start decides whether the plugin package is installed and whether its
 * service can be bound, then builds MainActivity. While the plugin is bound, DelegateAdapter holds
 * a value; the toggle binds and unbinds it. When no service can be bound, the panel opens the
 * plugin's activity and takes the binder from its result. The cellular box waits for the plugin's
 * reply, the relay share box routes relay traffic through the plugin, and the row hides when the
 * package is missing.
 */
package proxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;

import app.delegate.DelegateAdapter;
import app.proxy.ServerTestSupport;
import cn.lanvinia.proxyevery.MainActivity;
import com.github.exampleuser.tunnelshare.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * The plugin row on the main screen, with the stand-in plugin installed (or not).
 */
@RunWith(RobolectricTestRunner.class)
public class MainPanelTest extends ServerTestSupport {
    private static final String PLUGIN = "com.github.exampleuser.tunnelshare";
    private Application app;
    private ActivityController<MainActivity> activity;
    private MainPanel panel;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a free HTTP port so that switchOn can start the server without clashing
        // with earlier tests.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("httpPort", "" + freePort()).commit();
    }

    @After
    public void tearDown() {
        // Queued deliveries are flushed first, and HTTP is stopped with a command before the
        // service controller is destroyed.
        deliver();
        if (controller != null) {
            command("|-http|");
            controller.destroy();
        }
        idle(0);
    }

    private void start(boolean installed, boolean served) {
        if (installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = PLUGIN;
            info.versionCode = 22;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        if (served) {
            // A bind to the plugin's MainService component returns MainService.REGISTER as the
            // binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(PLUGIN, PLUGIN + ".MainService"), MainService.REGISTER);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        panel = activity.get().mainFragment.vpnOptionRow;
        // The wait gives the panel time to look up the package and show or hide the row before the
        // test reads it.
        idle(300);
    }

    private void switchOn() {
        // HTTP is started first and only then is the toggle clicked, with queued work delivered
        // after each step.
        panel.startServiceCommand("|http|");
        deliver();
        panel.toggle.performClick();
        deliver();
    }

    @Test
    public void switchBindsThePluginAndUnbindsIt() {
        start(true, true);
        assertEquals(View.VISIBLE, panel.view.getVisibility());
        switchOn();
        assertTrue(DelegateAdapter.getInstance().hasValue());
        assertTrue(panel.toggle.isChecked());
        idle(1000);
        // Because the service can be bound here, no activity is started for a result.
        assertEquals(null, shadowOf(activity.get()).getNextStartedActivityForResult());
        panel.toggle.performClick();
        deliver();
        assertFalse(DelegateAdapter.getInstance().hasValue());
        idle(1000);
        assertFalse(panel.toggle.isChecked());
    }

    @Test
    public void pluginScreenResultHandsItsBinderOver() {
        start(true, false);
        switchOn();
        assertFalse(DelegateAdapter.getInstance().hasValue());
        idle(1000);
        // Without a bindable service, the panel starts the plugin's MainActivity for a result
        // after the wait.
        Intent request = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        assertEquals(PLUGIN + ".MainActivity", request.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(com.github.exampleuser.tunnelshare.MainActivity.class, request).setup().get();
        // The test builds that activity from the same intent and feeds its result code and intent
        // back to the main activity.
        shadowOf(activity.get()).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        deliver();
        idle(1000);
        deliver();
        assertTrue(DelegateAdapter.getInstance().hasValue());
    }

    @Test
    public void cellularBoxAndThePluginStateAgree() {
        start(true, true);
        switchOn();
        idle(1000);
        panel.networkBox.performClick();
        // The click disables the box until the plugin replies. The delivered reply carries
        // networkMode 1, after which the box is checked and enabled again.
        assertFalse(panel.networkBox.isEnabled());
        assertEquals(1, deliver().getIntExtra("networkMode", 0));
        assertTrue(panel.networkBox.isChecked());
        assertTrue(panel.networkBox.isEnabled());
    }

    @Test
    public void relayShareBoxSendsTheRelayThroughThePlugin() throws Exception {
        try (ServerSocket target = new ServerSocket(0)) {
            // The remote port is free here; only the plugin points it at target.
            int relay = freePort(), via = freePort();
            MainService.hosts.put("127.0.0.1:" + via, "127.0.0.1:" + target.getLocalPort());
            // accept gives up after 5 s instead of hanging if the relay never forwards.
            target.setSoTimeout(5000);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("relayPort", "" + relay)
                    .putString("key_relay_remote_host", "127.0.0.1")
                    .putString("key_relay_remote_port", "" + via).commit();
            start(true, true);
            panel.startServiceCommand("|relay|");
            deliver();
            assertFalse(DelegateAdapter.getInstance().hasValue());
            panel.relayPanel.shareBox.performClick();
            idle(300);
            deliver();
            assertTrue(DelegateAdapter.getInstance().hasValue());
            // One byte written to the relay port must reach target, which works only if the
            // relay's remote host and port go through the plugin's host map.
            new Socket("127.0.0.1", relay).getOutputStream().write(1);
            try (Socket got = target.accept()) {
                assertEquals(1, got.getInputStream().read());
            }
            command("|-relay|");
            // The host map is static, so it is emptied before other tests run.
            MainService.hosts.clear();
        }
    }

    @Test
    public void withoutThePluginTheRowHides() {
        start(false, false);
        assertEquals(View.GONE, panel.view.getVisibility());
    }
}
