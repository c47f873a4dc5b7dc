package stats;

import app.proxy.TrafficCounter;
import server.BaseServer;

/**
 * A server's traffic: bytes read from its clients count as upload, bytes written to them as
 * download.
 */
public final class ByteCounter {
    public final TrafficCounter counter = new TrafficCounter();

    public ByteCounter(BaseServer server) {
    }

    public final synchronized void addReceived(int bytes) {
        counter.uploadTotal += bytes;
        counter.pendingUpload += bytes;
    }

    public final synchronized void addSent(int bytes) {
        counter.downloadTotal += bytes;
        counter.pendingDownload += bytes;
    }
}
