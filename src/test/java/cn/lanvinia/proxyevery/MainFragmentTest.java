/*
 * Runs the main screen's server switches against real sockets. Each test starts from a fully
 * set-up MainActivity; tearDown destroys it, stops the relay, then sleeps before idling so that
 * close callbacks from netty threads can land. pass lets real time and looper time advance
 * together. remote stands up a local target with a fixed reply, and exchange sends one request to
 * a port and reads up to 1 KB back. Ports are written to preferences before a switch is clicked,
 * so each server binds a free port.
 */
package cn.lanvinia.proxyevery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;

import app.dialog.RelayConfigDialog;
import app.proxy.HttpServer;
import app.proxy.RelayServer;
import app.proxy.ServerTestSupport;
import app.proxy.ShadowServer;
import app.proxy.Socks5Server;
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
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest extends ServerTestSupport {
    Application app;
    ActivityController<MainActivity> activity;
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
        if (controller != null) controller.destroy();
        RelayServer.getInstance().stop();
        Thread.sleep(300); // the servers' close listeners post from netty's threads
        idle(0);
    }

    /** Runs the main looper in step with real time, so netty's threads keep up with its delays. */
    static void pass(long ms) throws InterruptedException {
        // Sleeps and idles in 50 ms steps: pass(1100) takes 22 steps and pass(2500) takes 50.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            idle(50);
        }
    }

    /** A remote server on this machine: answers each connection with the reply, then closes. */
    static ServerSocket remote(String reply) throws Exception {
        // Port 0 lets the system pick a free port. The accept loop runs until closing the socket
        // makes accept throw, which ends the thread quietly.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = server.accept()) {
                        // One read of up to 1 KB just consumes the request before the reply goes
                        // out.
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
            // read returns -1 when the peer closes without sending, and Math.max turns that into
            // an empty string.
            int n = in.read(b);
            return new String(b, 0, Math.max(n, 0));
        }
    }

    boolean screenKeptOn() {
        // The keep-screen-on flag must be set while any server runs and cleared once all have
        // stopped.
        return (activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void serverSwitchesStartAndStopTheirServersAndTheRowsShowThem() throws Exception {
        ProxyPanel[] rows = {fragment.firstToggleRow, fragment.secondToggleRow, fragment.thirdToggleRow};
        String[] portKeys = {"httpPort", "socksPort", "port"};
        BaseServer[] servers = {HttpServer.getInstance(), Socks5Server.getInstance(), ShadowServer.getInstance()};
        // The rows, port keys and server singletons are matched by index.
        for (int i = 0; i < rows.length; i++) {
            int port = freePort();
            PreferenceHelper.putString(app, portKeys[i], String.valueOf(port));
            rows[i].toggle.performClick();
            deliver();
            idle(1100); // the rows' 1 s refresh timer
            assertTrue(servers[i].running);
            assertTrue(answers(port));
            assertTrue(rows[i].toggle.isChecked());
            assertEquals(View.VISIBLE, rows[i].detailLayout.getVisibility());
            assertTrue(rows[i].statusText.getText().toString().contains(String.valueOf(port)));
            assertTrue(screenKeptOn());
            if (i == 0) {
                // Only the HTTP row is checked end to end. A GET for the local target through the
                // proxy must end in ok, and after the next refresh the traffic text must no longer
                // show a zero total.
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
            // Stopping finishes on netty threads, so the looper is idled until running turns
            // false, and only then is the port checked as closed.
            waitFor(() -> {
                idle(100);
                return !server.running;
            });
            assertFalse(answers(port));
            assertFalse(rows[i].toggle.isChecked());
        }
        assertFalse(screenKeptOn());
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
        // With no remote saved, turning the relay on leaves the switch off and opens the relay
        // dialog instead.
        assertFalse(toggle.isChecked());
        try (ServerSocket target = remote("pong"); ServerSocket other = remote("other")) {
            save(relayDialog(), "127.0.0.1", String.valueOf(target.getLocalPort()));
            deliver();
            idle(1100);
            assertTrue(toggle.isChecked());
            // The relay listens on the port saved in relayPort, and a ping through it gets the
            // first target's pong.
            int port = Integer.parseInt(PreferenceHelper.getString(app, "relayPort", ""));
            assertEquals("pong", exchange(port, "ping"));

            // Saving a new remote while the relay runs restarts it on that remote.
            fragment.extraToggleRow.remoteText.performClick();
            save(relayDialog(), "127.0.0.1", String.valueOf(other.getLocalPort()));
            // The restart runs on netty threads, so real time has to pass along with looper time.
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
        // Each bad input shows its own toast and leaves the dialog open with nothing stored: a
        // host with spaces, a port containing a letter, and 65536, one above the largest TCP port.
        save(dialog, "not a host!", "80");
        assertEquals(app.getString(R.string.invalid_host), ShadowToast.getTextOfLatestToast());
        save(dialog, "example.test", "80x");
        assertEquals(app.getString(R.string.invalid_port), ShadowToast.getTextOfLatestToast());
        save(dialog, "10.0.0.1", "65536");
        assertEquals(app.getString(R.string.invalid_relay_port), ShadowToast.getTextOfLatestToast());
        assertNotNull(relayDialog());
        assertEquals("", PreferenceHelper.getString(app, "key_relay_remote_host", ""));
        // Clear only empties the two fields; cancel then dismisses the dialog.
        dialog.clearButton.performClick();
        assertEquals("", dialog.hostInput.getText().toString());
        assertEquals("", dialog.portInput.getText().toString());
        dialog.cancelButton.performClick();
        assertNull(relayDialog());
    }

    @Test
    public void resumeToastsTheRestartOfAServerWhoseSettingsChanged() throws Exception {
        PreferenceHelper.putString(app, "httpPort", String.valueOf(freePort()));
        fragment.firstToggleRow.toggle.performClick();
        deliver();
        // A different port saved while the HTTP server runs makes the resume restart it and show
        // the restart toast within 2.5 s.
        PreferenceHelper.putString(app, "httpPort", String.valueOf(freePort()));
        activity.pause().resume();
        idle(2500);
        assertEquals(app.getString(R.string.toast_check_restart), ShadowToast.getTextOfLatestToast());
    }
}
