package app.proxy.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import app.delegate.DelegateAdapter;
import app.delegate.HandlerBinder;
import app.proxy.RegisterProxy;
import app.proxy.ServerTestSupport;
import com.github.exampleuser.tunnelshare.MainService;
import prefs.PreferenceHelper;
import proxy.IRegister;
import proxy.Publisher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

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
                    // Byte 2 is the high flags byte, and 0x80 in it marks a response, so the
                    // answer is the query with only that bit changed.
                    q[2] |= (byte) 0x80;
                    // The length and the message in two writes, so the answer may come in two reads.
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeShort(q.length);
                    out.flush();
                    Thread.sleep(100);
                    out.write(q);
                    out.flush();
                }
            } catch (Exception ignored) {
            }
        }).start();
        // This mapping must be in place before the app binds and looks the name up.
        MainService.hosts.put("dns.google:53", "127.0.0.1:" + dns.getLocalPort());
        // Each test's bind command reaches whatever binder is registered here for the plugin
        // component.
        bindTo(MainService.REGISTER);
    }

    /**
     * Robolectric returns this binder to any bindService call for the plugin's MainService
     * component.
     */
    private static void bindTo(IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.github.exampleuser.tunnelshare", "com.github.exampleuser.tunnelshare.MainService"),
                binder);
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
        // ID 0x1234, flags 0x0100 (recursion desired), one question and no other records: a
        // 12-byte header.
        byte[] query = {0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0};
        // Port 9853 only accepts connections after the bind command has run.
        try (Socket s = connect(9853)) {
            // One write, as DNS clients send a message: each read opens its own tunnel.
            s.getOutputStream().write(ByteBuffer.allocate(2 + query.length).putShort((short) query.length).put(query).array());
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] answer = new byte[in.readUnsignedShort()];
            in.readFully(answer);
            query[2] |= (byte) 0x80;
            assertArrayEquals(query, answer);
        }
        // Shadowsocks sends its clients' DNS datagrams the same way (no cipher here); query keeps
        // its answer bit, which the resolver sets again.
        int shadow = freePort();
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "port", String.valueOf(shadow));
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "encryption", "none");
        command("|shadow|");
        try (DatagramSocket client = new DatagramSocket()) {
            byte[] answer = exchange(client, ByteBuffer.allocate(7 + query.length).put(new byte[]{1, 8, 8, 8, 8, 0, 53}).put(query).array(), shadow);
            assertArrayEquals(query, Arrays.copyOfRange(answer, answer.length - query.length, answer.length));
        }
        command("|unbind|");
        assertFalse(DelegateAdapter.getInstance().hasValue());
        // The socket on 9853 closes on a server thread, so the test waits before expecting a
        // refused connection.
        Thread.sleep(200);
        try (Socket s = new Socket("127.0.0.1", 9853)) {
            fail("9853 still open");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void inProcessRegistryIsCalledAsItIs() {
        RegisterProxy plugin = new RegisterProxy();
        plugin.binder = MainService.REGISTER;
        Binder local = new Binder();
        // attachInterface makes queryLocalInterface return this object for that descriptor, so the
        // bind is handed a same-process IRegister. Each of its calls goes straight to a
        // RegisterProxy that wraps MainService.REGISTER.
        local.attachInterface(new IRegister() {
            public void register(String name, HandlerBinder handler) throws RemoteException {
                plugin.register(name, handler);
            }

            public Publisher getPublisher(String name) throws RemoteException {
                return plugin.getPublisher(name);
            }

            public IBinder asBinder() {
                return local;
            }
        }, "com.github.exampleuser.proxycore.IRegister");
        // A successful bind through this local binder fills DelegateAdapter just as the real
        // binder does.
        bindTo(local);
        command("|bind|");
        assertTrue(DelegateAdapter.getInstance().hasValue());
    }
}
