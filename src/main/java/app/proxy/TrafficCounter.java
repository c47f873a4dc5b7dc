/*
 * Holds upload and download totals plus pending amounts in volatile fields, so each read sees the
 * latest write from any thread.
 */
package app.proxy;

public final class TrafficCounter {
    public volatile long downloadTotal;
    public volatile long uploadTotal;
    public volatile long pendingUpload;
    public volatile long pendingDownload;

    public final long takePendingUpload() {
        // Returns the amount built up since the last take and resets it to zero.
        long value = this.pendingUpload;
        this.pendingUpload = 0;
        return value;
    }

    public final long takePendingDownload() {
        long value = this.pendingDownload;
        this.pendingDownload = 0;
        return value;
    }
}
