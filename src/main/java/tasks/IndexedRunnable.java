package tasks;

/**
 * Deferred work of several kinds, selected by kind; target is what the kind works on.
 */
public final class IndexedRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public IndexedRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                break;
        }
    }
}
