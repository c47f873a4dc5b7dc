package state;

import app.runner.TaskRunnable;

import results.ResultSink;

/**
 * One full-screen ad slot (ActivityTracker's reward ad, MainApp's app-open ad): kind is 0 while
 * the ad loads and 1 once it is in. A load that fails for good hands pending to sink. Callers lock
 * on the slot.
 */
public final class ParsedAddress {
    public int kind;
    public Object ad;
    public Object sink;
    public Object pending;

    /**
     * A new slot whose ad starts loading at once; a load that fails for good hands it to sink.
     */
    public static ParsedAddress load(ResultSink sink) {
        ParsedAddress slot = new ParsedAddress();
        slot.sink = sink;
        slot.pending = slot;
        new TaskRunnable(4, slot).run();
        return slot;
    }

    public final synchronized void complete(Object ad) {
        this.ad = ad;
        kind = 1;
    }

    public final void setListener(Object listener) {
        sink = listener;
    }
}
