package app.proxy;

import static cn.lanvinia.proxyevery.core.CoreServiceTest.answers;
import static cn.lanvinia.proxyevery.core.CoreServiceTest.waitFor;

import android.content.Intent;

import cn.lanvinia.proxyevery.core.CoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.BaseServer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Starts servers through CoreService's command, and local echo targets for them. */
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

    /** Sends the stop command, waits for the server's stop and its port free (TCP and UDP), then ends the service. */
    protected void stop(String command, BaseServer server, int port) throws Exception {
        command(command);
        waitFor(() -> !server.running && !answers(port) && udpFree(port));
        controller.destroy();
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
