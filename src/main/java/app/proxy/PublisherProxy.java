/*
 * Client side of the Publisher Binder interface. publish packs the interface token, the byte
 * array, the offset and the length into a parcel and sends transaction 1 to the remote binder.
 */
package app.proxy;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import proxy.Publisher;

public final class PublisherProxy implements Publisher {
    public IBinder binder;

    public final void publish(byte[] data, int offset, int length) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken("com.github.exampleuser.proxycore.IPublisher");
            request.writeByteArray(data);
            request.writeInt(offset);
            request.writeInt(length);
            // Flag 0 makes the call wait for the reply. readException rethrows any exception the
            // remote publish raised, and finally recycles both parcels even when that happens.
            this.binder.transact(1, request, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.binder;
    }
}
