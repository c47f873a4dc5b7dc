/*
 * Checks, in one run, how ProxyStatus sees the HTTP server started by the core service. It reports
 * that HTTP runs and SOCKS5 does not, and it counts bytes a client sends. It answers check_restart
 * with 0 while the stored settings match and with 1 after the port changes, which also broadcasts
 * a restart intent. Finally, "stop" shuts the server. The check with unchanged settings must come
 * before the port preference is rewritten.
 */
package cn.lanvinia.proxyevery.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.proxy.HttpServer;
import app.proxy.ServerTestSupport;
import app.proxy.status.ProxyStatus;
import prefs.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreContentProviderTest extends ServerTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // HttpServer is a singleton that outlives each test, so teardown waits until its running
        // flag clears before the next test binds a port.
        controller.destroy();
        waitFor(() -> !HttpServer.getInstance().running);
    }

    @Test
    public void reportsStateAndTrafficRestartsOnChangedSettingsAndStops() throws Exception {
        int port = freePort();
        PreferenceHelper.putString(app, "httpIpAddress", "127.0.0.1");
        PreferenceHelper.putString(app, "httpPort", String.valueOf(port));
        command("|http|");
        assertTrue(ProxyStatus.isHttpRunning());
        assertFalse(ProxyStatus.isS5Running());

        // The upload counter keeps growing over the singleton's life, so the test takes a baseline
        // and waits for it to grow by exactly the request's byte length.
        long before = ProxyStatus.queryNetInfo(ProxyStatus.httpKey).uploadTotal;
        byte[] request = "GET http://127.0.0.1:9/ HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes();
        try (Socket client = new Socket("127.0.0.1", port)) {
            OutputStream out = client.getOutputStream();
            out.write(request);
            out.flush();
            // The wait stays inside the try so the client socket is still open while the server
            // counts the bytes.
            waitFor(() -> ProxyStatus.queryNetInfo(ProxyStatus.httpKey).uploadTotal == before + request.length);
        }

        assertEquals(0, ProxyStatus.updateStatus("check_restart", ProxyStatus.httpKey));
        PreferenceHelper.putString(app, "httpPort", String.valueOf(freePort()));
        // After only the stored port changes, check_restart answers 1, and the newest broadcast
        // carries the package-prefixed restart action with type "http".
        assertEquals(1, ProxyStatus.updateStatus("check_restart", ProxyStatus.httpKey));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent restart = sent.get(sent.size() - 1);
        assertEquals(app.getPackageName() + ".restart_server", restart.getAction());
        assertEquals("http", restart.getStringExtra("type"));

        assertEquals(1, ProxyStatus.updateStatus("stop", ProxyStatus.httpKey));
        // "stop" answers 1 right away, but the port closes later, so the test polls both the
        // socket and the status.
        waitFor(() -> !answers(port) && !ProxyStatus.isHttpRunning());
    }
}
