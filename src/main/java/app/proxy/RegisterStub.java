/*
 * Abstract Binder base for the receiving side of Register, holding only a flags constant of 0.
 */
package app.proxy;

import android.os.Binder;

public abstract class RegisterStub extends Binder implements Register {
    public static final int flags;

    static {
        flags = 0;
    }
}
