package cn.lanvinia.proxyevery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;

import app.dialog.RelayConfigDialog;
import app.proxy.HttpServer;
import app.proxy.RelayServer;
import app.proxy.ShadowServer;
import app.proxy.Socks5Server;
import cn.lanvinia.proxyevery.core.CoreService;
import cn.lanvinia.proxyevery.core.CoreServiceTest;
import prefs.PreferenceHelper;
import proxy.ui.ProxyPanel;
import server.BaseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    Application app;
    ActivityController<MainActivity> activity;
    ServiceController<CoreService> service;
    MainFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        fragment = activity.get().mainFragment;
        idle(300);
    }

    @After
    public void tearDown() throws Exception {
        activity.pause().stop().destroy();
        if (service != null) service.destroy();
        RelayServer.getInstance().stop();
        Thread.sleep(300); // the servers' close listeners post from netty's threads
        idle(0);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper in step with real time, so netty's threads keep up with its delays. */
    static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            idle(50);
        }
    }

    /** Does the system's part: hands each started CoreService intent to the one service. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(CoreService.class, intent).create();
            service.get().onStartCommand(intent, 0, 1);
        }
        idle(1100);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A remote server on this machine: answers each connection with the reply, then closes. */
    static ServerSocket remote(String reply) throws Exception {
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = server.accept()) {
                        s.getInputStream().read(new byte[1024]);
                        s.getOutputStream().write(reply.getBytes());
                    }
                }
            } catch (Exception ignored) {
            }
        }).start();
        return server;
    }

    static String exchange(int port, String request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(request.getBytes());
            InputStream in = s.getInputStream();
            byte[] b = new byte[1024];
            int n = in.read(b);
            return new String(b, 0, Math.max(n, 0));
        }
    }

    static boolean listens(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    boolean screenKeptOn() {
        return (activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void serverSwitchesStartAndStopTheirServersAndTheRowsShowThem() throws Exception {
        ProxyPanel[] rows = {fragment.firstToggleRow, fragment.secondToggleRow, fragment.thirdToggleRow};
        String[] portKeys = {"httpPort", "socksPort", "port"};
        BaseServer[] servers = {HttpServer.getInstance(), Socks5Server.getInstance(), ShadowServer.getInstance()};
        for (int i = 0; i < rows.length; i++) {
            int port = freePort();
            PreferenceHelper.putString(app, portKeys[i], String.valueOf(port));
            rows[i].toggle.performClick();
            deliver();
            assertTrue(servers[i].running);
            assertTrue(listens(port));
            assertTrue(rows[i].toggle.isChecked());
            assertEquals(View.VISIBLE, rows[i].detailLayout.getVisibility());
            assertTrue(rows[i].statusText.getText().toString().contains(String.valueOf(port)));
            assertTrue(screenKeptOn());
            if (i == 0) {
                try (ServerSocket target = remote("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok")) {
                    String reply = exchange(port, "GET http://127.0.0.1:" + target.getLocalPort() + "/ HTTP/1.1\r\nHost: t\r\n\r\n");
                    assertTrue(reply, reply.endsWith("ok"));
                }
                Thread.sleep(1100); // the rows' 1 s refresh timer
                idle(0);
                assertFalse(rows[0].trafficText.getText().toString().contains("total 0 B"));
            }
            rows[i].toggle.performClick();
            deliver();
            BaseServer server = servers[i];
            CoreServiceTest.waitFor(() -> {
                idle(100);
                return !server.running;
            });
            assertFalse(listens(port));
            assertFalse(rows[i].toggle.isChecked());
        }
        assertFalse(screenKeptOn());
    }

    @Test
    public void serverStartedElsewhereShowsOnItsSwitch() throws Exception {
        PreferenceHelper.putString(app, "socksPort", String.valueOf(freePort()));
        app.startService(new Intent(app, CoreService.class).putExtra("command", "|socks5|"));
        deliver();
        assertTrue(fragment.secondToggleRow.toggle.isChecked());
        service.get().onStartCommand(new Intent().putExtra("command", "|-socks5|"), 0, 2);
        // the close is reported from netty's thread
        CoreServiceTest.waitFor(() -> {
            idle(100);
            return !fragment.secondToggleRow.toggle.isChecked();
        });
    }

    RelayConfigDialog relayDialog() {
        idle(0);
        return (RelayConfigDialog) activity.get().getSupportFragmentManager().findFragmentByTag("RelayConfigDialog");
    }

    void save(RelayConfigDialog dialog, String host, String port) {
        dialog.hostInput.setText(host);
        dialog.portInput.setText(port);
        dialog.saveButton.performClick();
        idle(0);
    }

    @Test
    public void relaySwitchAsksForTheRemoteFirstAndTheRemoteTextChangesIt() throws Exception {
        PreferenceHelper.putString(app, "relayPort", String.valueOf(freePort()));
        Switch toggle = fragment.extraToggleRow.toggle;
        toggle.performClick();
        assertFalse(toggle.isChecked());
        try (ServerSocket target = remote("pong"); ServerSocket other = remote("other")) {
            save(relayDialog(), "127.0.0.1", String.valueOf(target.getLocalPort()));
            deliver();
            assertTrue(toggle.isChecked());
            int port = Integer.parseInt(PreferenceHelper.getString(app, "relayPort", ""));
            assertEquals("pong", exchange(port, "ping"));

            // Saving a new remote while the relay runs restarts it on that remote.
            fragment.extraToggleRow.remoteText.performClick();
            save(relayDialog(), "127.0.0.1", String.valueOf(other.getLocalPort()));
            pass(2500);
            assertEquals("other", exchange(port, "ping"));

            // Blank fields saved stop the relay.
            fragment.extraToggleRow.remoteText.performClick();
            save(relayDialog(), "", "");
            pass(1100);
            assertFalse(RelayServer.getInstance().running);
            assertEquals(View.GONE, fragment.extraToggleRow.remoteText.getVisibility());
        }
    }

    @Test
    public void relayDialogRefusesABadHostOrPortAndClearEmptiesItsFields() {
        fragment.extraToggleRow.remoteText.performClick();
        RelayConfigDialog dialog = relayDialog();
        save(dialog, "not a host!", "80");
        assertEquals(app.getString(R.string.invalid_host), ShadowToast.getTextOfLatestToast());
        save(dialog, "example.test", "80x");
        assertEquals(app.getString(R.string.invalid_port), ShadowToast.getTextOfLatestToast());
        save(dialog, "10.0.0.1", "65536");
        assertEquals(app.getString(R.string.invalid_relay_port), ShadowToast.getTextOfLatestToast());
        assertNotNull(relayDialog());
        assertEquals("", PreferenceHelper.getString(app, "key_relay_remote_host", ""));
        dialog.clearButton.performClick();
        assertEquals("", dialog.hostInput.getText().toString());
        assertEquals("", dialog.portInput.getText().toString());
        dialog.cancelButton.performClick();
        assertNull(relayDialog());
    }

    @Test
    public void resumeRestartsAServerWhoseSettingsChanged() throws Exception {
        PreferenceHelper.putString(app, "httpPort", String.valueOf(freePort()));
        fragment.firstToggleRow.toggle.performClick();
        deliver();
        int port = freePort();
        PreferenceHelper.putString(app, "httpPort", String.valueOf(port));
        activity.pause().resume();
        idle(2500);
        assertEquals(app.getString(R.string.toast_check_restart), ShadowToast.getTextOfLatestToast());
        assertTrue(listens(port));
    }
}
