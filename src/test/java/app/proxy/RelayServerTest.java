/*
 * Checks that the relay server started by the "|relay|" command stays down until a remote host is
 * saved, then passes a TCP stream and a UDP datagram from its own port to local echo servers. The
 * UDP echo is bound to the TCP echo's port number, so the single remote-port setting reaches both.
 */
package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import prefs.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class RelayServerTest extends ServerTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private int port;

    @After
    public void tearDown() throws Exception {
        stop("|stop|", RelayServer.getInstance(), port);
    }

    @Test
    public void forwardsTcpAndUdpToTheRemoteOnceItIsSet() throws Exception {
        port = freePort();
        int target = tcpEcho();
        udpEcho(target);
        PreferenceHelper.putString(app, "relayIpAddress", "127.0.0.1");
        PreferenceHelper.putString(app, "relayPort", String.valueOf(port));
        PreferenceHelper.putString(app, "key_relay_remote_port", String.valueOf(target));
        command("|relay|");
        // With every setting but the remote host saved, the command leaves the server not running.
        assertFalse(RelayServer.getInstance().running);

        PreferenceHelper.putString(app, "key_relay_remote_host", "127.0.0.1");
        command("|relay|");
        try (Socket client = connect(port)) {
            client.getOutputStream().write("relay".getBytes());
            assertEquals("relay", new String(read(client.getInputStream(), 5)));
        }
        try (DatagramSocket udp = new DatagramSocket()) {
            // The UDP echo prefixes "echo:", so this reply shows that the datagram went through
            // the relay and back.
            assertEquals("echo:ping", new String(exchange(udp, "ping".getBytes(), port)));
        }
    }
}
