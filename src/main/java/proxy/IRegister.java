package proxy;

import android.os.IInterface;
import android.os.RemoteException;

import app.delegate.HandlerBinder;

/**
 * The plugin's registry (com.github.exampleuser.proxycore.IRegister): transaction 1 registers a
 * handler binder by session name, 2 returns the session's publisher, 3 unregisters.
 */
public interface IRegister extends IInterface {
    void register(String name, HandlerBinder handlerBinder) throws RemoteException;

    Publisher getPublisher(String name) throws RemoteException;
}
