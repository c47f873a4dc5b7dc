package app.delegate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.lanvinia.proxyevery.core.CoreService;
import com.github.exampleuser.tunnelshare.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The servers with the stand-in plugin bound: their connections and datagrams go through it.
 */
@RunWith(RobolectricTestRunner.class)
public class DelegateAdapterTest {
    private static final byte[] PING = "ping".getBytes();
    private ServerSocket echo;
    private DatagramSocket udpEcho;
    private ServiceController<CoreService> service;
    private int http, socks, shadow, relay;

    @Before
    public void setUp() throws Exception {
        echo = new ServerSocket(0);
        udpEcho = new DatagramSocket(echo.getLocalPort(), InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = echo.accept();
                    new Thread(() -> {
                        try {
                            s.getInputStream().transferTo(s.getOutputStream());
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        }).start();
        new Thread(() -> {
            try {
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                while (true) {
                    udpEcho.receive(p);
                    udpEcho.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                }
            } catch (Exception ignored) {
            }
        }).start();
        http = freePort();
        socks = freePort();
        shadow = freePort();
        relay = freePort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("httpPort", "" + http).putString("socksPort", "" + socks)
                .putString("port", "" + shadow).putString("encryption", "none")
                .putString("relayPort", "" + relay).putString("key_relay_remote_host", "127.0.0.1")
                .putString("key_relay_remote_port", "" + echo.getLocalPort())
                .putBoolean("key_relay_pass_share", true).putBoolean("checkSupportUdp", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.github.exampleuser.tunnelshare", "com.github.exampleuser.tunnelshare.MainService"),
                MainService.REGISTER);
        MainService.opened.clear();
        service = Robolectric.buildService(CoreService.class).create();
        command("|http||socks5||shadow||relay|");
        assertTrue(DelegateAdapter.getInstance().hasValue());
    }

    @After
    public void tearDown() throws Exception {
        command("|-http||-socks5||-shadow||-relay|");
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        echo.close();
        udpEcho.close();
    }

    private void command(String command) {
        service.get().onStartCommand(new Intent().putExtra("command", command), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static byte[] read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        new DataInputStream(in).readFully(b);
        return b;
    }

    /** Opens a SOCKS5 CONNECT to 127.0.0.1:port; returns the reply. */
    private Socket socksConnect(int port, byte[] reply) throws Exception {
        Socket s = new Socket("127.0.0.1", socks);
        s.setSoTimeout(5000);
        s.getOutputStream().write(new byte[]{5, 1, 0});
        read(s.getInputStream(), 2);
        s.getOutputStream().write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
        System.arraycopy(read(s.getInputStream(), 10), 0, reply, 0, 10);
        return s;
    }

    private void assertEchoes(Socket s, byte[] hello) throws Exception {
        s.setSoTimeout(5000);
        OutputStream out = s.getOutputStream();
        out.write(hello);
        out.write(PING);
        assertArrayEquals(PING, read(s.getInputStream(), 4));
        s.close();
    }

    @Test
    public void eachServerReachesItsTargetThroughThePlugin() throws Exception {
        String target = "127.0.0.1:" + echo.getLocalPort();
        Socket s = new Socket("127.0.0.1", http);
        s.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\n\r\n").getBytes());
        assertTrue(new String(read(s.getInputStream(), 39)).contains(" 200 Connection Established\r\n\r\n"));
        assertEchoes(s, new byte[0]);
        byte[] reply = new byte[10];
        assertEchoes(socksConnect(echo.getLocalPort(), reply), new byte[0]);
        assertEquals(0, reply[1]);
        byte[] address = {1, 127, 0, 0, 1, (byte) (echo.getLocalPort() >> 8), (byte) echo.getLocalPort()};
        assertEchoes(new Socket("127.0.0.1", shadow), address);
        assertEchoes(new Socket("127.0.0.1", relay), new byte[0]);
        assertEquals(3, MainService.opened.stream().filter(target::equals).count());
        assertEquals(4, MainService.opened.size());
    }

    @Test
    public void datagramsComeBackInEachServersFormat() throws Exception {
        int port = echo.getLocalPort();
        byte[] address = {1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port};
        DatagramSocket client = new DatagramSocket();
        client.setSoTimeout(5000);
        byte[] socksDatagram = ByteBuffer.allocate(14).put(new byte[3]).put(address).put(PING).array();
        byte[] shadowDatagram = Arrays.copyOfRange(socksDatagram, 3, 14);
        assertArrayEquals(socksDatagram, exchange(client, socksDatagram, socks));
        assertArrayEquals(shadowDatagram, exchange(client, shadowDatagram, shadow));
        assertArrayEquals(PING, exchange(client, PING, relay));
        assertEquals(3, MainService.opened.stream().filter(("127.0.0.1:" + port)::equals).count());
    }

    @Test
    public void refusedTargetGetsTheFailureReply() throws Exception {
        int closed = freePort();
        byte[] reply = new byte[10];
        Socket s = socksConnect(closed, reply);
        assertEquals(1, reply[1]);
        assertEquals(-1, s.getInputStream().read());
        assertTrue(MainService.opened.contains("127.0.0.1:" + closed));
    }

    @Test
    public void unbindEndsOpenStreamsAndLaterOnesGoDirect() throws Exception {
        Socket tunneled = socksConnect(echo.getLocalPort(), new byte[10]);
        command("|unbind|");
        assertEquals(-1, tunneled.getInputStream().read());
        assertEchoes(socksConnect(echo.getLocalPort(), new byte[10]), new byte[0]);
        assertEquals(1, MainService.opened.size());
    }

    private static byte[] exchange(DatagramSocket client, byte[] data, int port) throws Exception {
        client.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        client.receive(p);
        return Arrays.copyOf(p.getData(), p.getLength());
    }
}
