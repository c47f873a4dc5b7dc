package tasks;

/**
 * Deferred work of several kinds, selected by kind, on an owner and a value.
 */
public final class ResultRunnable implements Runnable {
    public final Object owner;
    public final Object value;
    public final int kind;
    public final boolean flag;

    public ResultRunnable(Object owner, Object value, int kind, boolean flag) {
        this.owner = owner;
        this.value = value;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                break;
        }
    }
}
