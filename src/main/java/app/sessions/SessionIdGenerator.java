/*
 * Holder of one shared INSTANCE; DataStoreFileProvider generates UUID session ids when given this
 * type.
 */
package app.sessions;

public final class SessionIdGenerator {
    public static final SessionIdGenerator INSTANCE = new SessionIdGenerator();
}
