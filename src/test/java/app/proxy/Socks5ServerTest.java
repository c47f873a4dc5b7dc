/*
 * Exercises the SOCKS server started by "|socks5|" with username and password authentication on.
 * One test covers SOCKS5 CONNECT to a host name, SOCKS4a, and a wrong password. The other covers
 * UDP ASSOCIATE, sending datagrams both to the relay port the server returns and to the SOCKS port
 * itself. Every byte sequence is written by hand, following the SOCKS wire formats.
 */
package app.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import prefs.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class Socks5ServerTest extends ServerTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private int port;

    @Before
    public void setUp() throws Exception {
        port = freePort();
        PreferenceHelper.putString(app, "socksIpAddress", "127.0.0.1");
        PreferenceHelper.putString(app, "socksPort", String.valueOf(port));
        // With authentication on, a client has to complete the username/password step that login
        // performs.
        PreferenceHelper.putBoolean(app, "socksAuth", true);
        PreferenceHelper.putString(app, "socksUsername", "u");
        PreferenceHelper.putString(app, "socksPassword", "p");
        command("|socks5|");
    }

    @After
    public void tearDown() throws Exception {
        stop("|-socks5|", Socks5Server.getInstance(), port);
    }

    @Test
    public void connectsSocks5WithPasswordAndSocks4a() throws Exception {
        int target = tcpEcho();
        try (Socket client = connect(port)) {
            OutputStream out = client.getOutputStream();
            InputStream in = client.getInputStream();
            login(out, in, "p");
            // CONNECT to a host name.
            out.write(ByteBuffer.allocate(16).put(new byte[]{5, 1, 0, 3, 9}).put("localhost".getBytes()).putShort((short) target).array());
            // A 16-byte reply: success (0) with address type 3 and the 9-byte name length, the
            // same layout as the request.
            assertArrayEquals(new byte[]{5, 0, 0, 3, 9}, java.util.Arrays.copyOf(read(in, 16), 5));
            out.write("socks5".getBytes());
            assertEquals("socks5", new String(read(in, 6)));
        }
        try (Socket client = connect(port)) {
            // SOCKS4a: the IP 0.0.0.1 stands for the host name after the user id.
            client.getOutputStream().write(ByteBuffer.allocate(19).put(new byte[]{4, 1}).putShort((short) target)
                    .put(new byte[]{0, 0, 0, 1, 0}).put("localhost".getBytes()).put((byte) 0).array());
            // In the 8-byte SOCKS4 reply, the second byte 0x5A means the request was granted.
            assertEquals(0x5A, read(client.getInputStream(), 8)[1]);
            client.getOutputStream().write("socks4".getBytes());
            assertEquals("socks4", new String(read(client.getInputStream(), 6)));
        }
        try (Socket client = connect(port)) {
            // The greeting is the same as in login, but the password sent is 'x' instead of "p".
            client.getOutputStream().write(new byte[]{5, 1, 2});
            read(client.getInputStream(), 2);
            client.getOutputStream().write(new byte[]{1, 1, 'u', 1, 'x'});
            // On a failed login the server closes the connection, so the next read reports end of
            // stream.
            assertEquals(-1, client.getInputStream().read());
        }
    }

    @Test
    public void relaysUdpOnTheAssociatedPortAndOnTheSocksPort() throws Exception {
        int target = udpEcho(0);
        try (Socket control = connect(port); DatagramSocket udp = new DatagramSocket()) {
            login(control.getOutputStream(), control.getInputStream(), "p");
            control.getOutputStream().write(new byte[]{5, 3, 0, 1, 0, 0, 0, 0, 0, 0});
            ByteBuffer reply = ByteBuffer.wrap(read(control.getInputStream(), 10));
            assertEquals(0, reply.get(1));
            // The reply's last two bytes, at offset 8, hold the relay port. Masking reads it as
            // unsigned, so ports above 32767 come out right.
            int relayPort = reply.getShort(8) & 0xFFFF;
            byte[] header = ByteBuffer.allocate(10).put(new byte[]{0, 0, 0, 1, 127, 0, 0, 1}).putShort((short) target).array();
            // The same header and payload must come back through both ports.
            for (int udpPort : new int[]{relayPort, port}) {
                byte[] answer = exchange(udp, ByteBuffer.allocate(14).put(header).put("ping".getBytes()).array(), udpPort);
                assertArrayEquals(header, java.util.Arrays.copyOf(answer, 10));
                assertEquals("echo:ping", new String(answer, 10, answer.length - 10));
            }
        }
    }

    private static void login(OutputStream out, InputStream in, String password) throws Exception {
        // One offered method, 2 (username/password). The server must choose it, and the
        // sub-negotiation then sends version 1 with the one-byte user "u" and the first character
        // of the password.
        out.write(new byte[]{5, 1, 2});
        assertArrayEquals(new byte[]{5, 2}, read(in, 2));
        out.write(new byte[]{1, 1, 'u', 1, (byte) password.charAt(0)});
        assertArrayEquals(new byte[]{1, 0}, read(in, 2));
    }
}
