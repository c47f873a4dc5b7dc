package app.proxy.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import app.delegate.DelegateAdapter;
import app.proxy.ServerTestSupport;
import com.github.exampleuser.tunnelshare.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceConnectionTest extends ServerTestSupport {
    private ServerSocket dns;

    @Before
    public void setUp() throws Exception {
        dns = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = dns.accept();
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] q = new byte[in.readUnsignedShort()];
                    in.readFully(q);
                    q[2] |= (byte) 0x80;
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeShort(q.length);
                    out.write(q);
                    out.flush();
                }
            } catch (Exception ignored) {
            }
        }).start();
        MainService.hosts.put("dns.google:53", "127.0.0.1:" + dns.getLocalPort());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.github.exampleuser.tunnelshare", "com.github.exampleuser.tunnelshare.MainService"),
                MainService.REGISTER);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        dns.close();
    }

    @Test
    public void bindServesDnsThroughThePluginAndUnbindClosesIt() throws Exception {
        command("|bind|");
        assertTrue(DelegateAdapter.getInstance().hasValue());
        byte[] query = {0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0};
        try (Socket s = connect(9853)) {
            // One write, as DNS clients send a message: each read opens its own tunnel.
            s.getOutputStream().write(ByteBuffer.allocate(2 + query.length).putShort((short) query.length).put(query).array());
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] answer = new byte[in.readUnsignedShort()];
            in.readFully(answer);
            query[2] |= (byte) 0x80;
            assertArrayEquals(query, answer);
        }
        command("|unbind|");
        assertFalse(DelegateAdapter.getInstance().hasValue());
        Thread.sleep(200);
        try (Socket s = new Socket("127.0.0.1", 9853)) {
            fail("9853 still open");
        } catch (java.net.ConnectException expected) {
        }
    }
}
