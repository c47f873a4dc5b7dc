package app.proxy;

import android.os.Binder;

public abstract class PublisherStub extends Binder implements Publisher {
    /**
     * Fixed at 0 by the static initializer; RegisterProxy reads it without using the value.
     */
    public static final int flags;

    static {
        flags = 0;
    }
}
