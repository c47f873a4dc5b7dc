/*
 * Abstract Binder base that dispatches incoming transactions to the subclass's publish.
 */
package app.proxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import proxy.Publisher;

/**
 * Receiving side of PublisherProxy: transaction 1 reads token, bytes, offset, length and calls
 * publish.
 */
public abstract class PublisherStub extends Binder implements Publisher {
    public static final int flags;

    static {
        flags = 0;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
        // Codes other than 1 go to Binder's own handling, which covers the built-in system
        // transactions.
        if (code != 1) {
            return super.onTransact(code, data, reply, flag);
        }
        // enforceInterface throws if the caller wrote a different token, so a parcel meant for
        // another interface is never read as publish arguments.
        data.enforceInterface("com.github.exampleuser.proxycore.IPublisher");
        // Java evaluates arguments left to right, so the first int read is the offset and the
        // second the length, matching the order PublisherProxy writes them.
        publish(data.createByteArray(), data.readInt(), data.readInt());
        reply.writeNoException();
        return true;
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this;
    }
}
