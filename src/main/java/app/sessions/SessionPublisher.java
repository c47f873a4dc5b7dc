/*
 * Publishes each SessionEvent through a transport fetched from transportFactory on every call,
 * declared with the "json" encoding and E0.l_2 over this publisher, and sends it with
 * o1.c_2.DEFAULT and callback B3.a_2(24).
 */
package app.sessions;

public final class SessionPublisher {
    public final N3.b_2 transportFactory;

    public SessionPublisher(N3.b_2 transportFactory) {
        r4.h_2.e(transportFactory, "transportFactoryProvider");
        this.transportFactory = transportFactory;
    }

    public final void publishSession(SessionEvent event) {
        ((r1.o_2) this.transportFactory.get()).a(
                "FIREBASE_APPQUALITY_SESSION",
                new o1.b_2("json"),
                new E0.l_2(4, this)
        )
                .j(new o1.a_2(event, o1.c_2.DEFAULT), new B3.a_2(24));
    }
}
