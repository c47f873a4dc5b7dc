/*
 * Drives the Shadowsocks server started by "|shadow|" with a client-side cipher from CryptFactory,
 * using the same method and password as the saved settings. Each test encrypts a request that
 * begins with a target address, sends it to the server's port, and decrypts what comes back. The
 * setup saves the settings before the command, and the teardown sends "|-shadow|" and waits until
 * both the TCP and UDP ports are free.
 */
package app.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.github.brarovo.proxycore.encryption.CryptFactory;
import com.github.brarovo.proxycore.encryption.ICrypt;

import prefs.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShadowServerTest extends ServerTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private int port;

    @Before
    public void setUp() throws Exception {
        port = freePort();
        PreferenceHelper.putString(app, "ipAddress", "127.0.0.1");
        PreferenceHelper.putString(app, "port", String.valueOf(port));
        PreferenceHelper.putString(app, "password", "secret");
        PreferenceHelper.putString(app, "encryption", "aes-256-gcm");
        // The server reads these preferences when the command runs, so they must already be saved.
        command("|shadow|");
    }

    @After
    public void tearDown() throws Exception {
        stop("|-shadow|", ShadowServer.getInstance(), port);
    }

    @Test
    public void carriesTcpToTheNamedHostIncludingShortChunks() throws Exception {
        int target = tcpEcho();
        ICrypt crypt = CryptFactory.get("aes-256-gcm", "secret");
        try (Socket client = connect(port)) {
            // Address type 3 (host name) and length 9, then "localhost", the 2-byte port and the
            // first payload: 2 + 9 + 2 + 5 = 18 bytes, all in one encrypted chunk.
            send(client, crypt, ByteBuffer.allocate(18).put(new byte[]{3, 9}).put("localhost".getBytes()).putShort((short) target).put("hello".getBytes()).array());
            // The pause makes the three-byte chunk arrive as a separate, short segment after the
            // server has already opened the target.
            Thread.sleep(100);
            send(client, crypt, "xyz".getBytes());
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            InputStream in = client.getInputStream();
            byte[] buf = new byte[1024];
            // Encrypted chunks can be split or merged across reads, so reading continues until all
            // eight plaintext bytes of "hello" + "xyz" have been decrypted.
            while (plain.size() < 8) {
                int n = in.read(buf);
                crypt.decrypt(buf, n, plain);
            }
            assertEquals("helloxyz", plain.toString());
        }
    }

    @Test
    public void answersUdpFromTheTarget() throws Exception {
        int target = udpEcho(0);
        ICrypt crypt = CryptFactory.get("aes-256-gcm", "secret");
        // UDP mode makes the same cipher handle one self-contained datagram per call instead of a
        // stream.
        crypt.isForUdp(true);
        byte[] header = ByteBuffer.allocate(7).put(new byte[]{1, 127, 0, 0, 1}).putShort((short) target).array();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        crypt.encrypt(ByteBuffer.allocate(11).put(header).put("ping".getBytes()).array(), request);
        try (DatagramSocket udp = new DatagramSocket()) {
            byte[] answer = exchange(udp, request.toByteArray(), port);
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            crypt.decrypt(answer, plain);
            assertArrayEquals(header, Arrays.copyOf(plain.toByteArray(), 7));
            assertEquals("echo:ping", new String(plain.toByteArray(), 7, plain.size() - 7));
        }
    }

    private static void send(Socket client, ICrypt crypt, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        crypt.encrypt(data, out);
        client.getOutputStream().write(out.toByteArray());
        client.getOutputStream().flush();
    }
}
