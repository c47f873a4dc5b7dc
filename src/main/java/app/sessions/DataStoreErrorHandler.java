/*
 * Function object whose behaviour depends on kind. Kind 0 logs a V.c_2 corruption exception and
 * returns c4.k_2.b as the replacement value. Any other kind narrows an i4.f_2 to x4.q_2 and
 * returns null when it is not one.
 */
package app.sessions;

import android.util.Log;

public final class DataStoreErrorHandler implements q4.l_2 {

    public final int kind;

    public DataStoreErrorHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object h(Object obj) {
        switch (this.kind) {
            case 0:
                V.c_2 exception = (V.c_2) obj;
                r4.h_2.e(exception, "ex");
                Log.w("FirebaseSessions", "CorruptionException in session configs DataStore", exception);
                return c4.k_2.b;
            default:
                i4.f_2 element = (i4.f_2) obj;
                return element instanceof x4.q_2 ? (x4.q_2) element : null;
        }
    }
}
