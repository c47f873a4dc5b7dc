/*
 * Runs the HTTP, SOCKS5, shadow and relay servers with the plugin's MainService bound through
 * Robolectric, and checks that TCP and UDP traffic reaches a local echo only through the plugin's
 * hosts mapping. The relay's remote is the via port, and SOCKS5 replies are read as ten bytes. A
 * refused target must get failure reply 1, and an unbind must close the tunneled stream.
 */
package app.delegate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.preference.PreferenceManager;

import app.proxy.RelayServer;
import app.proxy.ServerTestSupport;
import com.github.exampleuser.tunnelshare.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The servers with the stand-in plugin bound: their connections and datagrams go through it. Their
 * target port, via, is free here; only the plugin points it at the echo.
 */
@RunWith(RobolectricTestRunner.class)
public class DelegateAdapterTest extends ServerTestSupport {
    private static final byte[] PING = "ping".getBytes();
    private int echo, via, http, socks, shadow, relay;

    @Before
    public void setUp() throws Exception {
        echo = tcpEcho();
        udpEcho(echo);
        via = freePort();
        // Maps the unused via address to the echo, so a connection that reaches the echo proves it
        // went through the plugin.
        MainService.hosts.put("127.0.0.1:" + via, "127.0.0.1:" + echo);
        http = freePort();
        socks = freePort();
        shadow = freePort();
        relay = freePort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("httpPort", "" + http).putString("socksPort", "" + socks)
                .putString("port", "" + shadow).putString("encryption", "none")
                .putString("relayPort", "" + relay).putString("key_relay_remote_host", "127.0.0.1")
                .putString("key_relay_remote_port", "" + via)
                .putBoolean("key_relay_pass_share", true).putBoolean("checkSupportUdp", true).commit();
        // Binding the plugin's component yields MainService.REGISTER, so the servers started next
        // find the plugin bound, as hasValue confirms.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.github.exampleuser.tunnelshare", "com.github.exampleuser.tunnelshare.MainService"),
                MainService.REGISTER);
        command("|http||socks5||shadow||relay|");
        assertTrue(DelegateAdapter.getInstance().hasValue());
    }

    @After
    public void tearDown() throws Exception {
        stop("|-http||-socks5||-shadow||-relay|", RelayServer.getInstance(), relay);
        MainService.hosts.clear();
    }

    /** Opens a SOCKS5 CONNECT to 127.0.0.1:port; returns the reply. */
    private Socket socksConnect(int port, byte[] reply) throws Exception {
        Socket s = connect(socks);
        // Greeting: version 5, one method, no authentication; the two-byte method reply is read
        // and dropped.
        s.getOutputStream().write(new byte[]{5, 1, 0});
        read(s.getInputStream(), 2);
        // CONNECT with an IPv4 address: 5, 1, 0, type 1, four address bytes, then the port high
        // byte first; for example, port 40000 gives 156 and 64.
        s.getOutputStream().write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
        System.arraycopy(read(s.getInputStream(), 10), 0, reply, 0, 10);
        return s;
    }

    private void assertEchoes(Socket s, byte[] hello) throws Exception {
        OutputStream out = s.getOutputStream();
        out.write(hello);
        out.write(PING);
        assertArrayEquals(PING, read(s.getInputStream(), 4));
        s.close();
    }

    @Test
    public void eachServerReachesItsTargetThroughThePlugin() throws Exception {
        String target = "127.0.0.1:" + via;
        Socket s = connect(http);
        s.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\n\r\n").getBytes());
        // 39 bytes is the length of HTTP/1.1 200 Connection Established followed by a blank line.
        assertTrue(new String(read(s.getInputStream(), 39)).contains(" 200 Connection Established\r\n\r\n"));
        assertEchoes(s, new byte[0]);
        byte[] reply = new byte[10];
        assertEchoes(socksConnect(via, reply), new byte[0]);
        // Reply byte 1 being 0 means success.
        assertEquals(0, reply[1]);
        byte[] address = {1, 127, 0, 0, 1, (byte) (via >> 8), (byte) via};
        // With encryption none, the shadow server takes the SOCKS5 address form (type, address,
        // port) as its first bytes before the payload.
        assertEchoes(connect(shadow), address);
        assertEchoes(connect(relay), new byte[0]);
    }

    @Test
    public void datagramsComeBackInEachServersFormat() throws Exception {
        byte[] address = {1, 127, 0, 0, 1, (byte) (via >> 8), (byte) via};
        // Three zero bytes for reserved and fragment, the 7-byte address and ping make 14 bytes.
        byte[] socksDatagram = ByteBuffer.allocate(14).put(new byte[3]).put(address).put(PING).array();
        try (DatagramSocket client = new DatagramSocket()) {
            // Each server's datagram is the SOCKS5 one from this offset on: the header before "ping".
            int[][] servers = {{socks, 0}, {shadow, 3}, {relay, 10}};
            // Offsets at work: socks keeps all 10 header bytes, shadow drops the three leading
            // zeros and keeps 7, and relay starts at ping, so its header is 0 bytes and only the
            // echo text is compared.
            for (int[] server : servers) {
                byte[] datagram = Arrays.copyOfRange(socksDatagram, server[1], 14);
                byte[] answer = exchange(client, datagram, server[0]);
                int header = datagram.length - PING.length;
                assertArrayEquals(Arrays.copyOf(datagram, header), Arrays.copyOf(answer, header));
                // The echo prefixes echo: to what it receives, so this also shows the payload
                // arrived intact.
                assertEquals("echo:ping", new String(answer, header, answer.length - header));
            }
        }
    }

    @Test
    public void refusedTargetGetsTheFailureReply() throws Exception {
        // A freshly found free port has no listener, so the plugin's connection to it is refused.
        int closed = freePort();
        byte[] reply = new byte[10];
        Socket s = socksConnect(closed, reply);
        assertEquals(1, reply[1]);
        // After failure reply 1 the server closes the stream, so the next read returns end of
        // stream.
        assertEquals(-1, s.getInputStream().read());
    }

    @Test
    public void unbindEndsOpenStreamsAndLaterOnesGoDirect() throws Exception {
        Socket tunneled = socksConnect(via, new byte[10]);
        // Unbinding must end the stream opened through the plugin; afterwards via is reached
        // directly, where nothing listens, so it gets failure 1, while the echo's own port still
        // works.
        command("|unbind|");
        assertEquals(-1, tunneled.getInputStream().read());
        byte[] reply = new byte[10];
        socksConnect(via, reply);
        assertEquals(1, reply[1]);
        assertEchoes(socksConnect(echo, new byte[10]), new byte[0]);
    }
}
