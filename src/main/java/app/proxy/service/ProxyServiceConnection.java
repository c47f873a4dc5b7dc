/*
 * Links a CoreService to the register service it binds to, and undoes that link. On connect it
 * stores the binder and resolves an IRegister, either in-process or through a RegisterProxy. It
 * then fetches a Publisher for the service's session name and stores it in the shared
 * DelegateAdapter's HandlerBinder, registers that holder under the same name, records "all" in
 * ProxyStateStore and sends a DNS configuration on port 9853. A failure before the DNS step
 * disconnects the service, while a DNS failure is only logged. Disconnection and binding death run
 * the same teardown.
 */
package app.proxy.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import cn.lanvinia.proxyevery.core.CoreService;

import server.ProxyConfig;

import app.delegate.DelegateAdapter;
import app.delegate.HandlerBinder;

import app.proxy.DnsServer;
import proxy.IRegister;
import app.proxy.ProxyStateStore;
import proxy.Publisher;
import app.proxy.RegisterProxy;

public final class ProxyServiceConnection implements ServiceConnection {
    public final CoreService service;

    public ProxyServiceConnection(CoreService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        try {
            service.binder = binder;
            // Use the local interface when bound in-process, otherwise wrap the remote binder
            IRegister register;
            // A null binder leaves the register null, so the getPublisher call below throws
            // NullPointerException, which is caught and disconnects the service.
            if (binder == null) {
                register = null;
            } else {
                IInterface local = binder.queryLocalInterface("com.github.exampleuser.proxycore.IRegister");
                if (local != null && local instanceof IRegister) {
                    register = (IRegister) local;
                } else {
                    // The proxy is created first and gets the binder right after, before any call
                    // goes through it.
                    RegisterProxy proxy = new RegisterProxy();
                    register = proxy;
                    proxy.binder = binder;
                }
            }
            service.registerProxy = register;
            // The in-process registry and the remote proxy are both called as an IRegister; any
            // exception here is caught below and disconnects.
            Publisher publisherAdapter = service.registerProxy.getPublisher(service.sessionName);
            DelegateAdapter adapter = DelegateAdapter.getInstance();
            // Locking the shared adapter means the holder is created only once and gets its
            // publisher without interleaving with other code that locks the adapter.
            synchronized (adapter) {
                if (adapter.holder == null) {
                    adapter.holder = new HandlerBinder();
                }
                adapter.holder.publisher = publisherAdapter;
            }
            HandlerBinder holder = DelegateAdapter.getInstance().getOrCreateHolder();
            // Registration uses the holder that now carries the publisher, so the publisher must
            // be set first.
            service.registerProxy.register(service.sessionName, holder);
            ProxyStateStore.getInstance().record("all");

            try {
                DnsServer dnsProxy = DnsServer.INSTANCE;
                ProxyConfig config = new ProxyConfig();
                config.host = null;
                config.port = 9853;
                config.password = null;
                config.encryption = null;
                config.sharing = false;
                config.passShare = false;
                dnsProxy.send(config);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            service.disconnect();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Teardown unregisters, resets the shared adapter, drops the connection reference and
        // stops DNS, in that order.
        service.unregisterCore();
        DelegateAdapter.getInstance().reset();
        service.serviceConnection = null;
        DnsServer.INSTANCE.stop();
    }

    @Override
    public void onBindingDied(ComponentName name) {
        // Runs the same teardown as onServiceDisconnected.
        service.unregisterCore();
        DelegateAdapter.getInstance().reset();
        service.serviceConnection = null;
        DnsServer.INSTANCE.stop();
    }
}
