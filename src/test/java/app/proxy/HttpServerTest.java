/*
 * Starts the HTTP proxy on a free local port with basic authentication for u and p. Against a TCP
 * echo, it checks that absolute-form requests are forwarded in origin form and that a CONNECT on
 * the same connection is answered and then tunnels raw bytes. It also checks that wrong
 * credentials get a 407. Because the target echoes, what the client reads back is exactly what the
 * proxy forwarded.
 */
package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import prefs.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class HttpServerTest extends ServerTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Base64 of u:p without line wrapping, ending in CRLF so the header line can be spliced
     * straight into requests.
     */
    private final String auth = "Proxy-Authorization: Basic " + Base64.encodeToString("u:p".getBytes(), Base64.NO_WRAP) + "\r\n";
    private int port;

    @Before
    public void setUp() throws Exception {
        port = freePort();
        PreferenceHelper.putString(app, "httpIpAddress", "127.0.0.1");
        PreferenceHelper.putString(app, "httpPort", String.valueOf(port));
        PreferenceHelper.putBoolean(app, "httpAuth", true);
        PreferenceHelper.putString(app, "httpUsername", "u");
        PreferenceHelper.putString(app, "httpPassword", "p");
        command("|http|");
    }

    @After
    public void tearDown() throws Exception {
        stop("|-http|", HttpServer.getInstance(), port);
    }

    @Test
    public void forwardsPlainRequestsInOriginFormAndKeepsTheConnectionAlsoForConnect() throws Exception {
        int target = tcpEcho();
        try (Socket client = connect(port)) {
            OutputStream out = client.getOutputStream();
            InputStream in = client.getInputStream();
            // The header comes in two reads.
            out.write(("GET http://127.0.0.1:" + target + "/a?x=1 HT").getBytes());
            out.flush();
            // The pause makes the server get the first part on its own, so the request line must
            // be assembled across reads.
            Thread.sleep(100);
            out.write(("TP/1.1\r\nHost: h\r\n" + auth + "\r\n").getBytes());
            // The expected forward drops the scheme and authority from the target, keeps path and
            // query, and passes the other header lines through, including Proxy-Authorization.
            String first = "GET /a?x=1 HTTP/1.1\r\nHost: h\r\n" + auth + "\r\n";
            assertEquals(first, new String(read(in, first.length())));
            // The next request on the connection goes to the same server, rewritten the same way.
            out.write(("GET http://127.0.0.1:" + target + "/b HTTP/1.1\r\nHost: h\r\n\r\n").getBytes());
            // This request carries no Proxy-Authorization, yet it must still be forwarded on the
            // already open connection.
            String second = "GET /b HTTP/1.1\r\nHost: h\r\n\r\n";
            assertEquals(second, new String(read(in, second.length())));
            // A CONNECT there is answered, and what follows goes through unparsed.
            out.write(("CONNECT 127.0.0.1:" + target + " HTTP/1.1\r\n\r\n").getBytes());
            String reply = "HTTP/1.1 200 Connection Established\r\n\r\n";
            assertEquals(reply, new String(read(in, reply.length())));
            out.write("tunnel".getBytes());
            assertEquals("tunnel", new String(read(in, 6)));
        }
    }

    @Test
    public void tunnelsConnectOnlyWithTheRightCredentials() throws Exception {
        int target = tcpEcho();
        try (Socket client = connect(port)) {
            client.getOutputStream().write(("CONNECT 127.0.0.1:" + target + " HTTP/1.1\r\n" + auth + "\r\n").getBytes());
            String reply = "HTTP/1.1 200 Connection Established\r\n\r\n";
            assertEquals(reply, new String(read(client.getInputStream(), reply.length())));
            client.getOutputStream().write("tunnel".getBytes());
            assertEquals("tunnel", new String(read(client.getInputStream(), 6)));
        }
        try (Socket client = connect(port)) {
            client.getOutputStream().write(("CONNECT 127.0.0.1:" + target + " HTTP/1.1\r\nProxy-Authorization: Basic dTpx\r\n\r\n").getBytes());
            // Credentials that do not match u:p must get a 407; reading all bytes also requires
            // the server to close the connection afterwards.
            String reply = new String(client.getInputStream().readAllBytes());
            assertTrue(reply, reply.startsWith("HTTP/1.1 407 "));
        }
    }
}
