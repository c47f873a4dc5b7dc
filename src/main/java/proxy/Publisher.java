package proxy;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * com.github.exampleuser.proxycore.IPublisher: transaction 1 carries one tunnel frame (see
 * app.delegate.DelegateAdapter.send).
 */
public interface Publisher extends IInterface {
    void publish(byte[] data, int offset, int length) throws RemoteException;
}
