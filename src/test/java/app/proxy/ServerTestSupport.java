package app.proxy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.lanvinia.proxyevery.core.CoreService;
import com.github.exampleuser.tunnelshare.MainService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.BaseServer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts servers through CoreService's command, and local echo targets for them; the helpers the
 * tests share.
 */
public abstract class ServerTestSupport {
    protected ServiceController<CoreService> controller;
    protected ServerSocket tcpEcho;
    protected DatagramSocket udpEcho;

    protected void command(String command) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoreService.class).putExtra("command", command);
        if (controller == null) {
            controller = Robolectric.buildService(CoreService.class, intent).create();
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Does the system's part: hands each started service intent to CoreService or the plugin;
     * returns the last one.
     */
    protected Intent deliver() {
        Intent intent, last = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (MainService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
            } else {
                if (controller == null) {
                    controller = Robolectric.buildService(CoreService.class, intent).create();
                }
                controller.get().onStartCommand(intent, 0, 1);
            }
            idle(0);
            last = intent;
        }
        return last;
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while the servers' threads work. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sends the stop command, ends the service as Android does once it stopped itself, and waits
     * for the server's stop and its port free (TCP and UDP).
     */
    protected void stop(String command, BaseServer server, int port) throws Exception {
        command(command);
        controller.destroy();
        waitFor(() -> !server.running && !answers(port) && udpFree(port));
        if (tcpEcho != null) {
            tcpEcho.close();
        }
        if (udpEcho != null) {
            udpEcho.close();
        }
    }

    private static boolean udpFree(int port) {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A TCP server on 127.0.0.1 that sends back what it reads; returns its port. */
    protected int tcpEcho() throws Exception {
        tcpEcho = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = tcpEcho.accept();
                    new Thread(() -> {
                        try (Socket s = socket) {
                            s.getInputStream().transferTo(s.getOutputStream());
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return tcpEcho.getLocalPort();
    }

    /** A UDP server on 127.0.0.1 (port 0: any) that answers "echo:" + each datagram; returns its port. */
    protected int udpEcho(int port) throws Exception {
        udpEcho = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                byte[] buf = new byte[2048];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    udpEcho.receive(packet);
                    byte[] reply = ("echo:" + new String(buf, 0, packet.getLength(), "ISO-8859-1")).getBytes("ISO-8859-1");
                    udpEcho.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return udpEcho.getLocalPort();
    }

    /** A client connection to a server here, with reads that give up after 5 s. */
    protected static Socket connect(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        return socket;
    }

    protected static byte[] read(InputStream in, int length) throws Exception {
        byte[] bytes = new byte[length];
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }

    /** Sends one datagram from socket and returns the answer. */
    protected static byte[] exchange(DatagramSocket socket, byte[] data, int port) throws Exception {
        socket.setSoTimeout(5000);
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
        socket.receive(answer);
        return java.util.Arrays.copyOf(answer.getData(), answer.getLength());
    }
}
