/*
 * Stand-in for the companion VPN app (package com.github.exampleuser.tunnelshare), which is
 * another program. MainService serves the registry binder that CoreService binds (IRegister: 1
 * register(name, handler), 2 getPublisher(name), 3 unregister(name)) and does the plugin's part
 * plainly: for the frames the app publishes (layout in app.delegate.DelegateAdapter) it opens the
 * TCP connections and UDP sessions from this machine and passes the bytes both ways, publishing
 * the answers to the registered handler. The setting hosts points a requested "host:port" at
 * another one (e.g. "dns.google:53" at a DNS server on this machine).
 */
package com.github.exampleuser.tunnelshare;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry hands each name one Session, made on the first register or getPublisher call and
 * dropped, with its connections closed, on unregister. A Session reads each published frame as a
 * type byte, a big-endian int id and the remaining bytes as body. Types 1 and 4 open a TCP or UDP
 * connection to the asked or remapped host:port, 2 forwards the body, and 3 closes; any exception
 * closes that id and answers type 3. Each connection runs on its own thread, which answers type 1
 * once TCP connects, sends what arrives as type 2 frames, and then sends type 3 when it ends.
 */
public class MainService extends Service {
    public static final Map<String, String> hosts = new ConcurrentHashMap<>();
    public static final Binder REGISTER = new Registry();

    @Override
    public IBinder onBind(Intent intent) {
        return REGISTER;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("setNetWork", false)) {
            sendBroadcast(new Intent("com.github.exampleuser.tunnelshare.network.STATE").putExtra("networkMode", intent.getIntExtra("networkMode", 0)));
        }
        return START_NOT_STICKY;
    }

    static final class Registry extends Binder {
        final Map<String, Session> sessions = new ConcurrentHashMap<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < 1 || code > 3) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("com.github.exampleuser.proxycore.IRegister");
            String name = data.readString();
            Session session = code == 3 ? sessions.remove(name) : sessions.computeIfAbsent(name, n -> new Session());
            reply.writeNoException();
            if (code == 1) {
                session.handler = data.readStrongBinder();
            } else if (code == 2) {
                reply.writeStrongBinder(session);
            } else if (session != null) {
                for (Closeable c : session.connections.values()) {
                    close(c);
                }
            }
            return true;
        }
    }

    /**
     * One app session: the app publishes its frames to this binder (IPublisher 1).
     */
    static final class Session extends Binder {
        volatile IBinder handler;
        final Map<Integer, Closeable> connections = new ConcurrentHashMap<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("com.github.exampleuser.proxycore.IPublisher");
            ByteBuffer frame = ByteBuffer.wrap(data.createByteArray(), data.readInt(), data.readInt());
            int type = frame.get();
            int id = frame.getInt();
            byte[] body = new byte[frame.remaining()];
            frame.get(body);
            try {
                receive(type, id, body);
            } catch (Exception e) {
                close(connections.remove(id));
                send(3, id, body, 0);
            }
            reply.writeNoException();
            return true;
        }

        void receive(int type, int id, byte[] body) throws Exception {
            Closeable c = connections.get(id);
            if (type == 2 && c instanceof Socket) {
                ((Socket) c).getOutputStream().write(body);
            } else if (type == 2 && c != null) {
                ((DatagramSocket) c).send(new DatagramPacket(body, body.length));
            } else if (type == 3) {
                close(connections.remove(id));
            } else if (type == 1 || type == 4) {
                String asked = new String(body, StandardCharsets.UTF_8);
                Log.i("tunnelshare", "open " + asked);
                String address = hosts.containsKey(asked) ? hosts.get(asked) : asked;
                int colon = address.lastIndexOf(':');
                InetSocketAddress target = new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
                if (type == 4) {
                    DatagramSocket socket = new DatagramSocket();
                    socket.connect(target);
                    connections.put(id, socket);
                    new Thread(() -> pump(id, socket)).start();
                } else {
                    Socket socket = new Socket();
                    connections.put(id, socket);
                    new Thread(() -> {
                        try {
                            socket.connect(target, 10000);
                            send(1, id, null, 0);
                        } catch (Exception e) {
                            send(3, id, null, 0);
                            return;
                        }
                        pump(id, socket);
                    }).start();
                }
            }
        }

        /**
         * Passes what the connection receives to the app until it ends, then closes the stream.
         */
        void pump(int id, Closeable c) {
            byte[] buf = new byte[65536];
            try {
                while (true) {
                    int n;
                    if (c instanceof Socket) {
                        n = ((Socket) c).getInputStream().read(buf);
                    } else {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        ((DatagramSocket) c).receive(packet);
                        n = packet.getLength();
                    }
                    if (n < 0) {
                        break;
                    }
                    send(2, id, buf, n);
                }
            } catch (Exception ignored) {
            }
            if (connections.remove(id) != null) {
                close(c);
                send(3, id, buf, 0);
            }
        }

        void send(int type, int id, byte[] body, int length) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.github.exampleuser.proxycore.IPublisher");
                data.writeByteArray(ByteBuffer.allocate(5 + length).put((byte) type).putInt(id).put(body == null ? new byte[0] : body, 0, length).array());
                data.writeInt(0);
                data.writeInt(5 + length);
                handler.transact(1, data, reply, 0);
                reply.readException();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception ignored) {
        }
    }
}
