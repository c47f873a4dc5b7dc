/*
 * Provider like SessionFactoryProvider but with three injected providers. Kind 0 builds the
 * session data store over sessionDataStore.data with the serializer, a corruption handler L4.l_2
 * built from the same serializer, and x4.u_2.a over the dispatcher. Other kinds read the providers
 * as a dispatcher, a TimeProvider and a V.j_2 data store, and return a new c4.s_2.
 */
package app.sessions;

import android.content.Context;

public final class SessionInitiatorFactory implements b4.b_2 {
    public final int kind;
    public final b4.c_2 appContextProvider;
    public final b4.c_2 blockingDispatcherProvider;
    public final b4.c_2 serializerProvider;

    public SessionInitiatorFactory(b4.c_2 appContextProvider, b4.c_2 blockingDispatcherProvider, b4.c_2 serializerProvider, int kind) {
        this.kind = kind;
        this.appContextProvider = appContextProvider;
        this.blockingDispatcherProvider = blockingDispatcherProvider;
        this.serializerProvider = serializerProvider;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0: {
                Context appContext = (Context) appContextProvider.get();
                i4.h_2 blockingDispatcher = (i4.h_2) blockingDispatcherProvider.get();
                SessionDataSerializer sessionDataSerializer = (SessionDataSerializer) serializerProvider.get();
                r4.h_2.e(appContext, "appContext");
                r4.h_2.e(blockingDispatcher, "blockingDispatcher");
                r4.h_2.e(sessionDataSerializer, "sessionDataSerializer");

                return RegexConstants.b(
                        sessionDataSerializer,
                        new T3.c_2(new L4.l_2(2, sessionDataSerializer)),
                        x4.u_2.a(blockingDispatcher),
                        new DataStoreFileProvider(1, appContext)
                );
            }
            default: {
                // In this kind the field names do not match the values: appContextProvider
                // supplies the dispatcher and blockingDispatcherProvider the TimeProvider.
                i4.h_2 dispatcher = (i4.h_2) appContextProvider.get();
                TimeProvider timeProvider = (TimeProvider) blockingDispatcherProvider.get();
                V.j_2 dataStore = (V.j_2) serializerProvider.get();

                return new c4.s_2(dispatcher, timeProvider, dataStore);
            }
        }
    }
}
