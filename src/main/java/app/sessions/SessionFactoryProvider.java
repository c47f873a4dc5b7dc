/*
 * Provider whose two injected providers mean different things for each kind. Kind 0 reads a
 * Context and a dispatcher and builds the session config data store with RegexConstants.b, using
 * c4.k_2.a, the kind 0 corruption handler, x4.u_2.a over the dispatcher, and the config file
 * provider. Other kinds read a TimeProvider and a SessionIdGenerator and return a new
 * SessionGenerator. Each get call queries the providers again.
 */
package app.sessions;

import android.content.Context;

public final class SessionFactoryProvider implements b4.b_2 {
    public final int kind;
    public final b4.c_2 appContextProvider;
    public final b4.c_2 blockingDispatcherProvider;

    public SessionFactoryProvider(b4.c_2 appContextProvider, b4.c_2 blockingDispatcherProvider, int kind) {
        this.kind = kind;
        this.appContextProvider = appContextProvider;
        this.blockingDispatcherProvider = blockingDispatcherProvider;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0: {
                Context appContext = (Context) appContextProvider.get();
                i4.h_2 blockingDispatcher = (i4.h_2) blockingDispatcherProvider.get();
                r4.h_2.e(appContext, "appContext");
                r4.h_2.e(blockingDispatcher, "blockingDispatcher");

                return RegexConstants.b(
                        c4.k_2.a,
                        new T3.c_2(new DataStoreErrorHandler(0)),
                        x4.u_2.a(blockingDispatcher),
                        new DataStoreFileProvider(0, appContext)
                );
            }
            default: {
                TimeProvider timeProvider = (TimeProvider) appContextProvider.get();
                SessionIdGenerator sessionIdGenerator = (SessionIdGenerator) blockingDispatcherProvider.get();
                return new SessionGenerator(timeProvider, sessionIdGenerator);
            }
        }
    }
}
