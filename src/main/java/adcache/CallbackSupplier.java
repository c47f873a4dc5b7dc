/*
 * Builds a new CacheStoreCallback on every d() call from the values returned by the three held
 * objects' d() methods.
 */
package adcache;

import com.google.android.gms.internal.ads.On;
import com.google.android.gms.internal.ads.aN;
import com.google.android.gms.internal.ads.bN;

public final class CallbackSupplier implements bN {
    public final aN cacheSupplier;
    public final aN adSupplier;
    public final aN keySupplier;

    /**
     * The first argument is stored as adSupplier and the second as cacheSupplier, so callers must
     * pass them in this order.
     */
    public CallbackSupplier(aN adSupplier, aN cacheSupplier, aN keySupplier) {
        this.adSupplier = adSupplier;
        this.cacheSupplier = cacheSupplier;
        this.keySupplier = keySupplier;
    }

    @Override
    public final Object d() {
        // A value of the wrong type fails the cast here with ClassCastException.
        return new CacheStoreCallback(
                (On)this.adSupplier.d(),
                (AdCache)this.cacheSupplier.d(),
                (String)this.keySupplier.d());
    }
}
