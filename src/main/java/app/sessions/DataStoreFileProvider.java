/*
 * Lazily supplies a value chosen by kind. Kinds 0 and 1 resolve a data store file under the
 * Context in source via B5.b_2.k, pass it to RegexConstants.c and return it; other kinds return a
 * fresh random UUID string.
 */
package app.sessions;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public final class DataStoreFileProvider implements q4.a_2 {

    public final int kind;
    public final Object source;

    public DataStoreFileProvider(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object b() {
        switch (this.kind) {
            case 0: {
                File path = B5.b_2.k((Context) this.source, "firebaseSessions/sessionConfigsDataStore.data");
                RegexConstants.c(path);
                return path;
            }
            case 1: {
                File path = B5.b_2.k((Context) this.source, "firebaseSessions/sessionDataStore.data");
                RegexConstants.c(path);
                return path;
            }
            default: {
                ((SessionIdGenerator) this.source).getClass();
                UUID uuid = UUID.randomUUID();
                r4.h_2.d(uuid, "randomUUID(...)");
                String id = uuid.toString();
                r4.h_2.d(id, "toString(...)");
                return id;
            }
        }
    }
}
