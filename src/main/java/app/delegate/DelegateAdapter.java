package app.delegate;

import io.netty.channel.Channel;
import io.netty.util.concurrent.Promise;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The link to the VPN plugin. hasValue() is true while a publisher from the plugin is held; the
 * servers then open their connections through it instead of directly.
 *
 * A frame, carried by Publisher.publish both ways: type (1 byte), stream id (4 bytes), body.
 * 1 open a TCP stream, body "host:port" (back: opened); 2 data (for UDP one datagram);
 * 3 close; 4 open a UDP session, body "host:port".
 */
public final class DelegateAdapter {
    private static final DelegateAdapter INSTANCE = new DelegateAdapter();
    public HandlerBinder holder;
    public final ConcurrentHashMap<Integer, Object> streams = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();

    public static DelegateAdapter getInstance() {
        return INSTANCE;
    }

    public final synchronized HandlerBinder getOrCreateHolder() {
        if (holder == null) {
            holder = new HandlerBinder();
        }
        return holder;
    }

    public final boolean hasValue() {
        HandlerBinder binder = holder;
        return binder != null && binder.publisher != null;
    }

    /**
     * Opens a stream to host:port; the promise gets the channel once the plugin has connected.
     */
    public final TunnelHandler newRequest(Channel channel, Promise promise, String host, String port) {
        return new TunnelHandler(channel, promise, host + ":" + port);
    }

    /**
     * Registers stream (a TunnelHandler or UdpRelay) under a new id and asks the plugin to open it.
     */
    public final int open(int type, String address, Object stream) {
        int id = nextId.incrementAndGet();
        streams.put(id, stream);
        byte[] body = address.getBytes(StandardCharsets.UTF_8);
        if (!send(type, id, body, 0, body.length)) {
            deliver(3, id, body, 0, 0);
        }
        return id;
    }

    public final void close(int id) {
        if (streams.remove(id) != null) {
            send(3, id, new byte[0], 0, 0);
        }
    }

    public final boolean send(int type, int id, byte[] body, int offset, int length) {
        HandlerBinder binder = holder;
        if (binder == null || binder.publisher == null) {
            return false;
        }
        byte[] frame = ByteBuffer.allocate(5 + length).put((byte) type).putInt(id).put(body, offset, length).array();
        try {
            binder.publisher.publish(frame, 0, frame.length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hands a frame from the plugin to its stream; a close also forgets the stream.
     */
    public final void deliver(int type, int id, byte[] data, int offset, int length) {
        Object stream = type == 3 ? streams.remove(id) : streams.get(id);
        if (stream instanceof TunnelHandler) {
            ((TunnelHandler) stream).onFrame(type, data, offset, length);
        } else if (stream != null) {
            ((UdpRelay) stream).onFrame(type, data, offset, length);
        }
    }

    /**
     * Drops the link: later requests take the direct path, open streams and sessions end.
     */
    public final void reset() {
        synchronized (this) {
            holder = null;
        }
        SessionPool.instance.cache.evictAll();
        for (Integer id : streams.keySet()) {
            deliver(3, id, new byte[0], 0, 0);
        }
    }
}
