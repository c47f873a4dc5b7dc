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
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import app.delegate.DelegateAdapter;
import cn.lanvinia.proxyevery.MainActivity;
import cn.lanvinia.proxyevery.core.CoreService;
import com.github.exampleuser.tunnelshare.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/**
 * The plugin row on the main screen, with the stand-in plugin installed (or not).
 */
@RunWith(RobolectricTestRunner.class)
public class MainPanelTest {
    private static final String PLUGIN = "com.github.exampleuser.tunnelshare";
    private Application app;
    private ActivityController<MainActivity> activity;
    private ServiceController<CoreService> service;
    private MainPanel panel;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        try (ServerSocket s = new ServerSocket(0)) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("httpPort", "" + s.getLocalPort()).commit();
        }
    }

    @After
    public void tearDown() {
        deliver();
        if (service != null) {
            service.get().onStartCommand(new Intent().putExtra("command", "|-http|"), 0, 1);
            service.destroy();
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
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(PLUGIN, PLUGIN + ".MainService"), MainService.REGISTER);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        panel = activity.get().mainFragment.vpnOptionRow;
        idle(300);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Does the system's part: hands each started service intent to CoreService or the plugin. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (PLUGIN.equals(intent.getComponent().getPackageName())) {
                Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
            } else {
                if (service == null) {
                    service = Robolectric.buildService(CoreService.class, intent).create();
                }
                service.get().onStartCommand(intent, 0, 1);
            }
            idle(0);
        }
    }

    private void switchOn() {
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
        Intent request = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        assertEquals(PLUGIN + ".MainActivity", request.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(com.github.exampleuser.tunnelshare.MainActivity.class, request).setup().get();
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
        assertFalse(panel.networkBox.isEnabled());
        deliver();
        assertEquals(1, MainService.networkMode);
        assertTrue(panel.networkBox.isChecked());
        assertTrue(panel.networkBox.isEnabled());
    }

    @Test
    public void relayShareBoxSendsTheRelayThroughThePlugin() throws Exception {
        try (ServerSocket target = new ServerSocket(0); ServerSocket free = new ServerSocket(0)) {
            int relay = free.getLocalPort();
            free.close();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("relayPort", "" + relay)
                    .putString("key_relay_remote_host", "127.0.0.1")
                    .putString("key_relay_remote_port", "" + target.getLocalPort()).commit();
            start(true, true);
            panel.startServiceCommand("|relay|");
            deliver();
            assertFalse(DelegateAdapter.getInstance().hasValue());
            panel.relayPanel.shareBox.performClick();
            idle(300);
            deliver();
            assertTrue(DelegateAdapter.getInstance().hasValue());
            MainService.opened.clear();
            new Socket("127.0.0.1", relay).getOutputStream().write(1);
            target.accept().close();
            assertEquals("127.0.0.1:" + target.getLocalPort(), MainService.opened.get(0));
            service.get().onStartCommand(new Intent().putExtra("command", "|-relay|"), 0, 1);
        }
    }

    @Test
    public void withoutThePluginTheRowHides() {
        start(false, false);
        assertEquals(View.GONE, panel.view.getVisibility());
    }
}
