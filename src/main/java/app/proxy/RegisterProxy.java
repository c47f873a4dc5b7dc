/*
 * Client side of the IRegister Binder interface. Each call writes the interface token and a name
 * into a parcel and makes a synchronous transaction on the remote binder. Transaction 1 registers
 * a HandlerBinder under a name. Transaction 2 looks up a Publisher by name and returns either a
 * local object or a PublisherProxy wrapping the returned binder.
 */
package app.proxy;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import app.delegate.HandlerBinder;
import proxy.IRegister;
import proxy.Publisher;

public final class RegisterProxy implements IRegister {
    public IBinder binder;

    public final void register(String name, HandlerBinder handlerBinder) throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken("com.github.exampleuser.proxycore.IRegister");
            request.writeString(name);
            // writeStrongInterface sends the binder behind handlerBinder, so the receiving side
            // can call back into it.
            request.writeStrongInterface(handlerBinder);
            this.binder.transact(1, request, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    public final Publisher getPublisher(String name) throws RemoteException {
        Publisher publisher = null;
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken("com.github.exampleuser.proxycore.IRegister");
            request.writeString(name);
            this.binder.transact(2, request, reply, 0);
            reply.readException();
            // A null binder in the reply leaves publisher null, and the caller gets null.
            IBinder replyBinder = reply.readStrongBinder();
            if (replyBinder != null) {
                // queryLocalInterface returns the object itself only when the binder lives in this
                // process. Otherwise calls must cross the process boundary through a
                // PublisherProxy.
                IInterface localInterface = replyBinder.queryLocalInterface("com.github.exampleuser.proxycore.IPublisher");
                if (localInterface == null || !(localInterface instanceof Publisher)) {
                    PublisherProxy publisherProxy = new PublisherProxy();
                    publisherProxy.binder = replyBinder;
                    publisher = publisherProxy;
                } else {
                    publisher = (Publisher) localInterface;
                }
            }
            return publisher;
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
